/*
 * Validation rules for a scanned value: required length, a validation text and type, and whether
 * typing by hand is allowed.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * Rules a scanned text must meet. A text length of -1 accepts any length.
 */
public class ScanParameters extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to -1, so any length is accepted unless the server sets one.
     */
    private int TextLength = -1;
    private String ValidationText;
    /**
     * Defaults to None, so without server data no validation type applies.
     */
    private ValidationTypes ValidationType = ValidationTypes.None;
    /**
     * False by default, so manual entry is off unless enabled.
     */
    private boolean AllowManualEntry;

    public int getTextLength() {
        return TextLength;
    }

    public String getValidationText() {
        return ValidationText;
    }

    public ValidationTypes getValidationType() {
        return ValidationType;
    }

    public void setValidationType(ValidationTypes validationType) {
        ValidationType = validationType;
    }

    public boolean getAllowManualEntry() {
        return AllowManualEntry;
    }

    public void setAllowManualEntry(boolean allowManualEntry) {
        AllowManualEntry = allowManualEntry;
    }
}
