package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.List;

/**
 * The fields of a repeatable or table section and how many items it may hold.
 */
public class FormSection extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FormField> Fields;
    private int MinInstanceCount;
    private int MaxInstanceCount;

    public List<FormField> getFields() {
        return Fields;
    }

    public int getMinInstanceCount() {
        return MinInstanceCount;
    }

    public int getMaxInstanceCount() {
        return MaxInstanceCount;
    }

    /**
     * True when itemsCount items already fill the section, so no further item may be added.
     */
    public boolean exceedsMaximum(int itemsCount) {
        return itemsCount >= MaxInstanceCount;
    }
}
