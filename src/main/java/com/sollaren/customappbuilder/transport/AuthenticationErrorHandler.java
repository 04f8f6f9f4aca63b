/*
 * Extends the base error handling for the token endpoint: when an error turns out to be
 * password-expired, it reads the email address and password lifetime from the response body and
 * stores them on the error before the listener sees it.
 */
package com.sollaren.customappbuilder.transport;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error handler of the token endpoint. Errors are built as by ErrorHandler; a password-expired
 * error also gets the EmailAddress and PasswordLifetime of the error body, which the
 * password-expired screen shows.
 */
public class AuthenticationErrorHandler extends ErrorHandler {

    private static final Logger Log = LoggerFactory.getLogger(AuthenticationErrorHandler.class);

    @Override
    public void deliverError(final VolleyError volleyError) {
        // The original listener is saved and swapped for a wrapper only for the length of the base
        // call, which reports through errorListener; the finally block puts it back so the wrapper
        // never outlives this call, even when the call throws.
        final Response.Listener<TransportError> listener = errorListener;
        errorListener = (error, headers) -> {
            if (error.isPasswordExpired()) {
                addPasswordExpiredInfo(error, volleyError);
            }
            listener.onResponse(error, headers);
        };
        try {
            super.deliverError(volleyError);
        } finally {
            errorListener = listener;
        }
    }

    private void addPasswordExpiredInfo(TransportError error, VolleyError volleyError) {
        try {
            // The body is decoded with the charset named in the response headers; a body that is
            // not a JSON object ends in the logged catch, and the error is still delivered, just
            // without the extra fields.
            String body = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
            JsonObject json = new JsonParser().parse(body).getAsJsonObject();
            error.setEmailAddress(getString(json, "EmailAddress"));
            error.setPasswordLifetime(getString(json, "PasswordLifetime"));
        } catch (JsonParseException | IllegalStateException | UnsupportedEncodingException e) {
            Log.error("Error parsing password expired info", e);
        }
    }

    private static String getString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // A missing member or a JSON null gives null rather than an exception.
        return (element == null || element.isJsonNull()) ? null : element.getAsString();
    }
}
