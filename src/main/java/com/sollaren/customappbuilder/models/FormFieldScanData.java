/*
 * Holds one scanned value. Two instances compare equal when their ScanValue strings match.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.Serializable;

/**
 * Value of one scan of a scan field.
 */
public class FormFieldScanData extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ScanValue;

    public String getScanValue() {
        return ScanValue;
    }

    public void setScanValue(String scanValue) {
        ScanValue = scanValue;
    }

    /**
     * Only ScanValue is compared, through Utilities.areObjectsEqual. Because the check uses
     * instanceof, an instance of a subclass with the same value also counts as equal.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof FormFieldScanData
                && Utilities.areObjectsEqual(ScanValue, ((FormFieldScanData) other).ScanValue);
    }
}
