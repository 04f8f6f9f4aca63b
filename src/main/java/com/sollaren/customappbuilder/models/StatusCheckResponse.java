package com.sollaren.customappbuilder.models;

/**
 * Processing state of a submitted item; Completed and Failed are final.
 */
public class StatusCheckResponse extends BaseModel {
    private String Status;
    private String ErrorDetails;

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getErrorDetails() {
        return ErrorDetails;
    }
}
