package com.sollaren.customappbuilder.models;

import java.util.Map;

/**
 * Translation of one page or field: its caption and, for list controls, its lookup values.
 */
public class LanguagePackItem extends BaseModel {
    private String Caption;
    private Map<String, String> LookupValues;

    public String getCaption() {
        return Caption;
    }

    public Map<String, String> getLookupValues() {
        return LookupValues;
    }
}
