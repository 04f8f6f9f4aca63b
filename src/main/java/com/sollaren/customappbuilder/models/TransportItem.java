package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

/**
 * One queued upload. The data type is one of the IDataAccess TRANSPORT_DATA_TYPE_* codes, the
 * state one of the TRANSPORT_STATE_* values. A binary's file lives in the folder named by the
 * file path, or by the entity id when there is none; its data is loaded as a byte[] just before
 * sending, while other items carry their JSON as a String.
 */
public class TransportItem {
    private long id;
    private String name;
    private long companyModuleId;
    private long entityId;
    private Object data;
    private String fileName;
    private String filePath;
    private int dataType;
    private int binaryDataType;
    private int state;
    private int stateCount;
    private long timestamp;
    private long waitMask;
    private String sendUrl;
    private DateTime sendUrlExpiration;
    private String statusCheckUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCompanyModuleId() {
        return companyModuleId;
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.companyModuleId = companyModuleId;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * IDataAccess TRANSPORT_BINARY_DATA_TYPE_IMAGE or _AUDIO, -1 for other items.
     */
    public int getBinaryDataType() {
        return binaryDataType;
    }

    public void setBinaryDataType(int binaryDataType) {
        this.binaryDataType = binaryDataType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * How many times the item was set to its current state in a row.
     */
    public int getStateCount() {
        return stateCount;
    }

    public void setStateCount(int stateCount) {
        this.stateCount = stateCount;
    }

    /**
     * Time of the last state change, in epoch milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Bits of the binary kinds (IDataAccess.binaryDataTypeToWaitMask) whose upload URLs this item
     * still waits for.
     */
    public long getWaitMask() {
        return waitMask;
    }

    public void setWaitMask(long waitMask) {
        this.waitMask = waitMask;
    }

    public String getSendUrl() {
        return sendUrl;
    }

    public void setSendUrl(String sendUrl) {
        this.sendUrl = sendUrl;
    }

    public DateTime getSendUrlExpiration() {
        return sendUrlExpiration;
    }

    public void setSendUrlExpiration(DateTime sendUrlExpiration) {
        this.sendUrlExpiration = sendUrlExpiration;
    }

    public String getStatusCheckUrl() {
        return statusCheckUrl;
    }

    public void setStatusCheckUrl(String statusCheckUrl) {
        this.statusCheckUrl = statusCheckUrl;
    }

    public boolean isSendUrlExpired() {
        return sendUrlExpiration != null && sendUrlExpiration.isBeforeNow();
    }

    /**
     * True when the item has stayed in its state for longer than durationMs since its last update.
     */
    public boolean isStatusCheckTimedOut(long durationMs) {
        return System.currentTimeMillis() - timestamp > durationMs;
    }

    /**
     * True when no wait bit other than those in mask is set.
     */
    public boolean isWaitMaskClear(long mask) {
        return (waitMask & ~mask) == 0;
    }

    public boolean isBinaryDataType() {
        switch (dataType) {
            case 0x01:
            case 0x0d:
            case 0x0f:
            case 0x12:
            case 0x15:
            case 0x19:
                return true;
            default:
                return false;
        }
    }

    public boolean isImageBinaryDataType() {
        return isBinaryDataType() && binaryDataType == 0;
    }

    public boolean isAudioBinaryDataType() {
        return isBinaryDataType() && binaryDataType == 1;
    }

    public boolean isBinaryUrlDataType() {
        switch (dataType) {
            case 0x02:
            case 0x0e:
            case 0x10:
            case 0x13:
            case 0x16:
            case 0x1a:
                return true;
            default:
                return false;
        }
    }

    public boolean isTimekeepingDataType() {
        return dataType == 0x03 || dataType == 0x11 || dataType == 0x14;
    }

    public boolean isTimekeepingBinaryDataType() {
        return dataType == 0x0f || dataType == 0x12 || dataType == 0x15;
    }

    public boolean isTimekeepingBinaryUrlDataType() {
        return dataType == 0x10 || dataType == 0x13 || dataType == 0x16;
    }

    /**
     * Message delete, read and unread updates.
     */
    public boolean isMessageUpdateDataType() {
        return dataType == 0x05 || dataType == 0x06 || dataType == 0x07;
    }

    /**
     * Items whose files and upload URL requests are queued as separate rows under the same entity
     * id, so finishing the item removes all of them.
     */
    public boolean isMultipartDataType() {
        switch (dataType) {
            case 0x00:
            case 0x03:
            case 0x08:
            case 0x0c:
            case 0x11:
            case 0x14:
            case 0x18:
                return true;
            default:
                return false;
        }
    }

    /**
     * Items that have a submission history entry under their entity id.
     */
    public boolean needsSubmissionHistoryUpdate() {
        switch (dataType) {
            case 0x00:
            case 0x03:
            case 0x0c:
            case 0x11:
            case 0x14:
            case 0x17:
            case 0x18:
                return true;
            default:
                return false;
        }
    }

    /**
     * Data type of the item a binary or upload URL request belongs to.
     */
    public int getFormDataType() {
        switch (dataType) {
            case 0x0d:
            case 0x0e:
                return 0x0c;
            case 0x0f:
            case 0x10:
                return 0x03;
            case 0x12:
            case 0x13:
                return 0x11;
            case 0x15:
            case 0x16:
                return 0x14;
            case 0x19:
            case 0x1a:
                return 0x18;
            default:
                return 0x00;
        }
    }

    /**
     * Data type of the upload URL request of a binary.
     */
    public int getBinaryUrlDataType() {
        return dataType + 1;
    }
}
