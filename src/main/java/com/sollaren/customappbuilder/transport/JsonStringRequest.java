/*
 * Sends one Volley request whose reply must carry a JSON content type, and delivers that reply as
 * a raw String. The constructor does all the setup once: it adds connection, encoding and JSON
 * accept headers, encodes the body as UTF-8 and compresses it when that helps, turns caching off,
 * sets the tag, and installs a TransportRetryPolicy and an ErrorHandler. Volley then reads
 * getHeaders and getBody to send the request and calls parseNetworkResponse to check and
 * decompress the reply. Finally it calls deliverResponse or deliverError, which pass the outcome
 * to the two listeners given at construction.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request for retrieving a String response body as JSON
 */
public class JsonStringRequest extends Request<String> {
    private static final Logger Log = LoggerFactory.getLogger(JsonStringRequest.class);

    /**
     * Built for each request and bound to it in the constructor; every failure goes through this
     * handler rather than straight to errorListener.
     */
    private final ErrorHandler errorHandler;
    private final Map<String, String> headers;
    /**
     * Computed once in the constructor, so a retry sends exactly the same bytes and headers.
     */
    private final byte[] requestBody;

    private final Response.Listener<String> responseListener;
    private final Response.Listener<TransportError> errorListener;

    /**
     * Creates a request to a server that expects a JSON String result
     *
     * @param url              request url
     * @param headers          map of request headers
     * @param body             post body, may be empty
     * @param method           HTTP method
     * @param tag              tag for cancelling the request
     * @param responseListener listener to receive the String response, must not be null
     * @param errorListener    error listener, must not be null
     */

    public JsonStringRequest(Context context, String url, Map<String, String> headers, String body, int method, String tag, Response.Listener<String> responseListener,
                             Response.Listener<TransportError> errorListener) throws IOException {
        // Volley's own error listener is passed as null because deliverError is overridden to go
        // through errorHandler instead; the null checks can only follow this call, since super
        // must come first.
        super(method, url, null);

        if (responseListener == null) {
            throw new IllegalArgumentException("Must specify a responseListener");
        }

        if (errorListener == null) {
            throw new IllegalArgumentException("Must specify a errorListener");
        }

        // Always add Connection header
        this.headers = HeaderUtils.addConnectionHeader(headers);

        // Let the server compress the response.
        HeaderUtils.addAcceptEncodingHeader(this.headers);

        // Always add JSON accept header
        HeaderUtils.addAcceptHeader(HeaderUtils.JSON_CONTENT_TYPE, this.headers);

        // This must run after the headers map exists, because encodeAndCompressBody may add a
        // Content-Encoding entry to that same map.
        requestBody = encodeAndCompressBody(body, this.headers);
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        setShouldCache(false);
        setTag(tag);

        setRetryPolicy(new TransportRetryPolicy());

        errorHandler = new ErrorHandler();
        // No Gson instance is passed here; the handler receives only the context, the error
        // listener and this request.
        errorHandler.setParams(context, errorListener, null, this);


        // Internal builds log the full headers and body; all other builds log headers with PII
        // entries removed and leave the body out.
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("TX: {} {} {} {}", GsonRequest.methodToStr(method), url,
                    (this.headers != null) ? this.headers.toString() : "", (body != null) ? body : "");
        } else {
            Log.debug("TX: {} {} {}", GsonRequest.methodToStr(method), url,
                    (this.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(this.headers) : "");
        }
    }

    /**
     * Encodes the body as UTF-8 and compresses it when that makes it smaller, adding the
     * Content-Encoding header in that case. Returns null for a null or empty body.
     */
    private byte[] encodeAndCompressBody(String body, Map<String, String> headers) throws IOException {
        byte[] uncompressedBody = null;

        // A null or empty body leaves the result null, so no body is sent and no Content-Encoding
        // header is added.
        if (!Utilities.isNullOrEmpty(body)) {
            try {
                uncompressedBody = body.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                // The exception is rethrown, so the constructor, which declares IOException, fails
                // instead of sending an empty body.
                throw e;
            }
            byte[] compressedBody = Utilities.compress(uncompressedBody);
            // The compressed bytes are kept only when they are strictly shorter: if a 20-byte body
            // compresses to 30 bytes, the 20 raw bytes are sent and no Content-Encoding header is
            // set.
            if (compressedBody.length < uncompressedBody.length) {
                HeaderUtils.addContentEncodingHeader(headers);
                uncompressedBody = compressedBody;
            }
        }

        return uncompressedBody;
    }

    @Override
    public void deliverError(VolleyError error) {
        errorHandler.deliverError(error);
    }

    @Override
    public byte[] getBody() {
        return requestBody;
    }

    @Override
    public String getBodyContentType() {
        return HeaderUtils.TEXT_CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() {
        // If no header map is present, Volley's default headers are used instead.
        return (headers != null) ? headers : super.getHeaders();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // 204 and 304 replies succeed with a null body and no cache entry, and they are
            // accepted before the content-type check, which would otherwise reject them.
            if (response.statusCode == 204 || response.statusCode == 304) {
                Log.debug("RX: {} {}", response.statusCode,
                        (response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                return Response.success(null, null, response.headers);
            } else if (!HeaderUtils.isJsonContentType(response.headers)) {
                Log.debug("RX: {} {}", response.statusCode, (response.headers != null)
                        ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                return Response.error(new ParseError(new ContentTypeException("Missing JSON Content-Type header")));
            }

            byte[] data = response.data;

            // Decompress the body if the server compressed it.
            if (HeaderUtils.isCompressedContentEncoding(response.headers)) {
                // The reply is decompressed only when its Content-Encoding says it is compressed;
                // a failure throws IOException, which is handled below.
                data = Utilities.decompress(response.data);
            }
            // The charset comes from the Content-Type header, and Volley's default is used when
            // that header names none.
            String jsonString =
                    new String(data, HttpHeaderParser.parseCharset(response.headers));

            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("RX: {} {} {}", response.statusCode, (response.headers != null)
                        ? response.headers.toString() : "", jsonString);
            } else {
                Log.debug("RX: {} {}", response.statusCode, (response.headers != null)
                        ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
            }
            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response),
                    response.headers);
        } catch (IOException e) {
            // Decompression failures become a ParseError, so they reach errorHandler and not the
            // response listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response, Map<String, String> responseHeaders) {
        // The response headers are passed to the listener along with the body, which is null for
        // 204 and 304 replies.
        responseListener.onResponse(response, responseHeaders);
    }
}
