/*
 * Holds an OAuth-style token response that Gson fills through BaseModel.fromJson, with field names
 * that match the JSON keys as they stand. Only getters are exposed, so the values do not change
 * after parsing.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

public class AuthenticationResponse extends BaseModel {
    private String access_token;
    private long expires_in;
    /**
     * The dotted keys ".expires" and ".issued" cannot be Java names, so SerializedName maps them.
     */
    @SerializedName(".expires")
    private String expires;
    @SerializedName(".issued")
    private String issued;
    private long sessionId;
    private String refresh_token;
    private String token_type;
    private boolean has_temporary_password;

    public String getAccess_token() {
        return access_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public long getSessionId() {
        return sessionId;
    }

    public boolean hasTemporaryPassword() {
        return has_temporary_password;
    }
}
