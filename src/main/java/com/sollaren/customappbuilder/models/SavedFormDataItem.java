package com.sollaren.customappbuilder.models;

/**
 * A saved form draft: which form and module version it belongs to and when it was saved.
 */
public class SavedFormDataItem {
    private long formId;
    private long companyModuleId;
    private String version;
    private long timestamp;

    public long getFormId() {
        return formId;
    }

    public void setFormId(long formId) {
        this.formId = formId;
    }

    public long getCompanyModuleId() {
        return companyModuleId;
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.companyModuleId = companyModuleId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Save time in epoch milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
