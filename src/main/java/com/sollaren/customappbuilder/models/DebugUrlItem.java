package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

/**
 * Upload URL the server issued for a debug file.
 */
public class DebugUrlItem extends BaseModel {
    private String UrlForUploading;
    private DateTime Expiration;

    public String getUrlForUploading() {
        return UrlForUploading;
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
