package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

/**
 * Asks for an upload URL for a debug file.
 */
public class DebugUrlRequest extends BaseModel {
    private String FileName;
    private DateTime ClientTimeStamp;

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public void setClientTimeStamp(DateTime clientTimeStamp) {
        ClientTimeStamp = clientTimeStamp;
    }
}
