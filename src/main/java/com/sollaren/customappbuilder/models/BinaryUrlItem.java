package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

/**
 * Upload URL the server issued for one binary (image or audio) of a submission.
 */
public class BinaryUrlItem extends BaseModel {
    private String Id;
    private String Url;
    private DateTime Expiration;

    public String getId() {
        return Id;
    }

    public String getUrl() {
        return Url;
    }

    public DateTime getExpiration() {
        return Expiration;
    }

    /**
     * True when the URL has already expired.
     */
    public boolean checkExpirationDate() {
        return Expiration != null && Expiration.isBeforeNow();
    }
}
