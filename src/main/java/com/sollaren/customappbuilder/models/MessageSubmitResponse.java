/*
 * Server outcome for one submitted message: its id, a status string and error text.
 */
package com.sollaren.customappbuilder.models;

/**
 * Server result for one submitted message.
 */
public class MessageSubmitResponse extends BaseModel {
    private long MessageId;
    /**
     * Kept as the raw server string; no enum is applied.
     */
    private String Status;
    private String ErrorDetails;

    public long getMessageId() {
        return MessageId;
    }

    public String getStatus() {
        return Status;
    }

    public String getErrorDetails() {
        return ErrorDetails;
    }
}
