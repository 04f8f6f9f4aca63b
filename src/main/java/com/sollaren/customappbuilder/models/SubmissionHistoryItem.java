/*
 * Stores one submission history record: the module it belongs to, the sent data and preview, the
 * processing status and when it changed, a URL for checking the status, and module-specific extra
 * info. Its fields are plain properties with a check for the Failed status.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

/**
 * One entry of the submission history: what was sent, its state and the module specific extra
 * info (OrderExtraInfo, TimekeepingExtraInfo, FormExtraInfo or TransferExtraInfo).
 */
public class SubmissionHistoryItem {
    private long id;
    private long companyModuleId;
    private String name;
    /**
     * The submitted payload as a string.
     */
    private String data;
    /**
     * Separate preview data, used where the extra info says a form preview exists.
     */
    private String previewData;
    /**
     * Free-text status; isFailed looks for the exact value "Failed".
     */
    private String status;
    private String statusError;
    private DateTime statusTimestamp;
    /**
     * Where to poll for this submission's status.
     */
    private String statusCheckUrl;
    private DateTime createdTimestamp;
    private ModuleType moduleType;
    /**
     * Declared as BaseModel, so the concrete extra info type must be chosen by callers, for
     * example from moduleType.
     */
    private BaseModel extraInfo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCompanyModuleId() {
        return companyModuleId;
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.companyModuleId = companyModuleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPreviewData() {
        return previewData;
    }

    public void setPreviewData(String previewData) {
        this.previewData = previewData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusError() {
        return statusError;
    }

    public void setStatusError(String statusError) {
        this.statusError = statusError;
    }

    public DateTime getStatusTimestamp() {
        return statusTimestamp;
    }

    public void setStatusTimestamp(DateTime statusTimestamp) {
        this.statusTimestamp = statusTimestamp;
    }

    public String getStatusCheckUrl() {
        return statusCheckUrl;
    }

    public void setStatusCheckUrl(String statusCheckUrl) {
        this.statusCheckUrl = statusCheckUrl;
    }

    public DateTime getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(DateTime createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    public BaseModel getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(BaseModel extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * The constant comes first, so a null status gives false instead of throwing. The match is
     * case-sensitive.
     */
    public boolean isFailed() {
        return "Failed".equals(status);
    }
}
