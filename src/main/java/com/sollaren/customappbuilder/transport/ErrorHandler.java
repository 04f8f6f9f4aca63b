/*
 * Turns a Volley failure into one TransportError and hands it to the registered listener. If the
 * server sent a body with an exact JSON or XML content type, that body is parsed into the error.
 * Otherwise the raw body text, or "Unknown Error" when there is none, becomes the message. When no
 * network response exists at all, the error is wrapped whole. setParams must be called before
 * deliverError, because deliverError calls errorListener without checking for null.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorHandler implements IErrorHandler {

    private static final Logger Log = LoggerFactory.getLogger(ErrorHandler.class);
    protected Request<?> request;
    protected Response.Listener<TransportError> errorListener;
    protected Context context;
    protected Gson gson;

    public ErrorHandler() {
        request = null;
    }

    @Override
    public void setParams(Context context, Response.Listener<TransportError> errorListener, Gson gson, Request<?> request) {
        this.context = context;
        this.errorListener = errorListener;
        // Falls back to a default Gson, so this field is never null after setParams.
        this.gson = (gson == null ? new GsonBuilder().create() : gson);
        this.request = request;
    }

    @Override
    public void deliverError(VolleyError volleyError) {
        TransportError err;

        try {
            if (volleyError.networkResponse == null) {
                // With no response there is no status or body to read. The VolleyError is thrown
                // into the outer catch, which wraps the exception itself.
                throw volleyError;
            }

            String responseString = null;
            if (volleyError.networkResponse.data != null) {
                // The charset comes from the response headers. An unsupported one throws
                // UnsupportedEncodingException, which the outer catch also wraps.
                responseString = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                Log.debug("RX: {} {} {}", volleyError.networkResponse.statusCode, volleyError.networkResponse.headers != null ? volleyError.networkResponse.headers.toString() : "", responseString);
            } else {
                Log.debug("RX: {} {}", volleyError.networkResponse.statusCode, volleyError.networkResponse.headers != null ? volleyError.networkResponse.headers.toString() : "");
            }

            if (!TextUtils.isEmpty(responseString)) {
                try {
                    // The content-type checks are exact matches, so a JSON reply with an extra
                    // parameter, or "text/html", skips both branches. A body that fails to parse
                    // is logged and falls through to the generic error below, so the listener
                    // still gets exactly one call.
                    if (HeaderUtils.isJsonContentType(volleyError.networkResponse.headers)) {
                        TransportError parsedError = TransportError.fromJson(responseString);
                        parsedError.setContext(context);
                        parsedError.setResponseCode(volleyError.networkResponse.statusCode);
                        parsedError.setRequest(request);
                        // Returns straight away so the listener is not called a second time at the
                        // end of the method; the headers argument is null on every error path.
                        errorListener.onResponse(parsedError, null);
                        return;

                    } else if (HeaderUtils.isXmlContentType(volleyError.networkResponse.headers)) {
                        TransportError parsedError = TransportError.fromXml(responseString);
                        parsedError.setContext(context);
                        parsedError.setResponseCode(volleyError.networkResponse.statusCode);
                        errorListener.onResponse(parsedError, null);
                        return;
                    }
                } catch (JsonParseException | IllegalArgumentException | XmlPullParserException | IOException ex) {
                    Log.error("Error parsing error content", ex);
                }
            }
            String errorsString = responseString;
            if (TextUtils.isEmpty(errorsString)) {
                errorsString = "Unknown Error";
            }

            // The status code is kept and the body text becomes the message, so a plain-text 500
            // reply still reaches the listener with 500 and its text.
            err = new TransportError(context, volleyError.networkResponse.statusCode, "", errorsString);

        } catch (VolleyError | UnsupportedEncodingException ex) {
            err = new TransportError(context, ex);
        }

        errorListener.onResponse(err, null);
    }
}
