/*
 * Holds one of two token grants, chosen by which constructor is used. toString builds the form
 * body through Uri.Builder, which percent-encodes each value.
 */
package com.sollaren.customappbuilder.models;

import android.net.Uri;

/**
 * Body of POST /api/v1/token. toString() gives the x-www-form-urlencoded form: the password grant
 * "grant_type=password&username=..&password=.." or the refresh grant
 * "grant_type=refresh_token&refresh_token=..&session_id=..".
 */
public class AuthenticationRequest extends BaseModel {
    private String grant_type;
    private String username;
    private String password;
    private String refresh_token;
    /**
     * A primitive long, so with the password grant it stays 0 and is never sent.
     */
    private long session_id;

    public AuthenticationRequest(String userName, String password) {
        this.grant_type = "password";
        this.username = userName;
        this.password = password;
    }

    public AuthenticationRequest(String refreshToken, long sessionId) {
        this.grant_type = "refresh_token";
        this.refresh_token = refreshToken;
        this.session_id = sessionId;
    }

    @Override
    public String toString() {
        Uri.Builder form = new Uri.Builder().appendQueryParameter("grant_type", grant_type);
        // The grant is chosen by whether refresh_token is null, not by grant_type.
        if (refresh_token == null) {
            form.appendQueryParameter("username", username)
                    .appendQueryParameter("password", password);
        } else {
            form.appendQueryParameter("refresh_token", refresh_token)
                    .appendQueryParameter("session_id", String.valueOf(session_id));
        }
        return form.build().getEncodedQuery();
    }
}
