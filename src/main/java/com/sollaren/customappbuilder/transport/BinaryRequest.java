/*
 * Volley request that sends an optional byte body with optional headers and content type, then
 * turns the response into a Bitmap, the raw bytes or a bare success, as chosen by responseClass.
 * Success goes straight to responseListener, while errors pass through a private ErrorHandler set
 * up with the error listener and this request. Responses are never cached, and retries follow
 * TransportRetryPolicy.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request that sends raw bytes and receives a Bitmap, the raw bytes (byte[]) or, for any other
 * responseClass, nothing but the status. Errors go through an ErrorHandler.
 */
public class BinaryRequest<T> extends Request<T> {

    private static final Logger Log = LoggerFactory.getLogger(BinaryRequest.class);

    private final ErrorHandler errorHandler;
    private final Map<String, String> headers;
    private final String contentType;
    private final byte[] requestBody;
    private final Class<T> responseClass;
    private final Response.Listener<T> responseListener;

    /**
     * headers, contentType and body may be null when nothing is sent.
     */
    public BinaryRequest(Context context, String url, Map<String, String> headers, String contentType, byte[] body, int method, String tag, Class<T> responseClass,
                         Response.Listener<T> responseListener, Response.Listener<TransportError> errorListener) {
        // No Volley error listener is passed because deliverError is overridden to route errors
        // through errorHandler.
        super(method, url, null);

        // Both listeners are checked after super, which Java requires to come first; a missing
        // listener throws IllegalArgumentException.
        if (responseListener == null) {
            throw new IllegalArgumentException("Must specify a responseListener");
        }

        if (errorListener == null) {
            throw new IllegalArgumentException("Must specify a errorListener");
        }

        this.headers = headers;
        this.contentType = contentType;
        this.requestBody = body;
        this.responseClass = responseClass;
        this.responseListener = responseListener;

        setShouldCache(false);
        setTag(tag);
        setRetryPolicy(new TransportRetryPolicy());

        errorHandler = new ErrorHandler();
        errorHandler.setParams(context, errorListener, null, this);

        // Only the body length is logged, and headers go through toStringWithoutPiiHeaders first.
        Log.debug("TX: {} {} {} {}", GsonRequest.methodToStr(method), url, headers != null ? HeaderUtils.toStringWithoutPiiHeaders(headers) : "", body != null ? body.length : 0);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorHandler.deliverError(error);
    }

    @Override
    protected void deliverResponse(T response, Map<String, String> responseHeaders) {
        responseListener.onResponse(response, responseHeaders);
    }

    @Override
    public byte[] getBody() {
        return requestBody;
    }

    @Override
    public String getBodyContentType() {
        return contentType;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Null headers fall back to Volley's default, an empty map.
        return (headers != null) ? headers : super.getHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Log.debug("RX: {} {} {}", response.statusCode, HeaderUtils.toStringWithoutPiiHeaders(response.headers), response.data.length);

        Object result = null;
        if (responseClass == Bitmap.class) {
            result = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
            // decodeByteArray returns null for bytes that are not an image, and that becomes a
            // ParseError rather than a null success.
            if (result == null) {
                return Response.error(new ParseError(new IOException("Response is not an image")));
            }
        } else if (responseClass == byte[].class) {
            result = response.data;
        }

        // For any other responseClass, result stays null, so the cast yields null and the listener
        // gets only the headers; a byte[] response hands over response.data itself.
        return Response.success(responseClass.cast(result), HttpHeaderParser.parseCacheHeaders(response), response.headers);
    }
}
