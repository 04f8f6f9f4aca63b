package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * Currency of a currency field; US dollars unless the form says otherwise.
 */
public class Currency extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ISOCode = "USD";
    private String CurrencySymbol = "$";

    public String getISOCode() {
        return ISOCode;
    }

    public String getCurrencySymbol() {
        return CurrencySymbol;
    }
}
