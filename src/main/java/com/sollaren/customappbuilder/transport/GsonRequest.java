/*
 * A Volley request that sends an optional JSON body, compressed only when that makes it smaller,
 * and decodes a JSON reply into responseClass using a Gson set up with the app's date, time and
 * form-field adapters. The constructor builds the headers, body, retry policy and error handler
 * once. Volley then reads getHeaders, getBody and getBodyContentType, runs parseNetworkResponse,
 * and finally calls deliverResponse or deliverError. Successes go straight to responseListener,
 * while each error passes through the IErrorHandler, which holds this request, the same Gson and
 * errorListener. Logging shows URLs, bodies and identifying headers only in internal builds or
 * when the flags allow it.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.FormFieldDataTypeAdapterFactory;
import com.sollaren.customappbuilder.models.ISODateTimeTypeAdapter;
import com.sollaren.customappbuilder.models.ISODateTypeAdapter;
import com.sollaren.customappbuilder.models.ISOLocalTimeTypeAdapter;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonRequest<T> extends Request<T> {

    private static final Logger Log = LoggerFactory.getLogger(GsonRequest.class);

    private static final int MAX_LOG_RESPONSE_LENGTH = 2048;

    private final Gson gson;
    private final Map<String, String> headers;
    private final Response.Listener<T> responseListener;
    private final Response.Listener<TransportError> errorListener;
    private final Class<T> responseClass;
    private final byte[] requestBody;
    private String contentType;
    private IErrorHandler errorHandler;
    private boolean logRequestBody;
    private boolean logRequestUrl;

    public GsonRequest(Context context, String url, Map<String, String> headers, String json, int method, String contentType, String tag, boolean logRequest, boolean logUrl, Class<T> responseClass, IErrorHandler handler, Response.Listener<T> responseListener, Response.Listener<TransportError> errorListener) throws IOException {
        this(context, url, headers, json, method, contentType, tag, logRequest, logUrl, false, responseClass, handler, responseListener, errorListener);
    }

    public GsonRequest(Context context, String url, Map<String, String> headers, String json, int method, String contentType, String tag, boolean logRequest, boolean logUrl, boolean doNotCompress, Class<T> responseClass, IErrorHandler handler, Response.Listener<T> responseListener, Response.Listener<TransportError> errorListener) throws IOException {
        // Volley's own error listener is left null; errors instead reach the handler through the
        // deliverError override.
        super(method, url, null);

        // Both listeners are called later without null checks, so a missing one fails here at
        // construction instead of on the network reply.
        if (responseListener == null) {
            throw new IllegalArgumentException("Must specify a responseListener");
        }

        if (errorListener == null) {
            throw new IllegalArgumentException("Must specify a errorListener");
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        // TransportError serves as the exclusion strategy, so the fields it filters are skipped
        // when the reply is deserialized.
        gsonBuilder.setExclusionStrategies(new TransportError());
        gsonBuilder.registerTypeAdapter(Date.class, new ISODateTypeAdapter());
        gsonBuilder.registerTypeAdapter(DateTime.class, new ISODateTimeTypeAdapter());
        gsonBuilder.registerTypeAdapter(LocalTime.class, new ISOLocalTimeTypeAdapter());
        gsonBuilder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(false));

        gson = gsonBuilder.create();
        this.responseClass = responseClass;
        // When the caller passes a map, it is changed in place and kept, not copied. A null map is
        // replaced by a new one, so this.headers is never null from here on.
        this.headers = HeaderUtils.addConnectionHeader(headers);
        HeaderUtils.addAcceptEncodingHeader(this.headers);
        HeaderUtils.addAcceptHeader(HeaderUtils.JSON_CONTENT_TYPE, this.headers);
        // Must run after this.headers is assigned, because compressing may add Content-Encoding to
        // this same map, and that map is the one getHeaders returns.
        this.requestBody = encodeAndCompressBody(json, this.headers, doNotCompress);
        this.responseListener = responseListener;
        this.errorListener = errorListener;

        setShouldCache(false);
        setTag(tag);

        TransportRetryPolicy retryPolicy = new TransportRetryPolicy();
        retryPolicy.addRetryableErrorMessage("server_error");
        retryPolicy.addRetryableErrorMessage("temporarily_unavailable");
        // The empty message is listed as retryable as well as the two named server errors.
        retryPolicy.addRetryableErrorMessage("");
        setRetryPolicy(retryPolicy);

        // Any handler the caller supplies is rebound here to this request's context, listener and
        // Gson.
        errorHandler = (handler == null ? new ErrorHandler() : handler);
        errorHandler.setParams(context, errorListener, gson, this);

        this.contentType = (Utilities.isNullOrEmpty(contentType) ? HeaderUtils.JSON_CONTENT_TYPE : contentType);

        logRequestBody = logRequest;
        logRequestUrl = logUrl;

        // Internal builds log the full URL, all headers and the JSON body when logRequest is set.
        // Other builds log the URL only when logUrl is set, log the headers with identifying
        // values removed, and never log the body.
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("TX: {} {} {} {}", methodToStr(method), url, this.headers != null ? this.headers.toString() : "", (json == null || !logRequestBody) ? "" : json);
        } else {
            Log.debug("TX: {} {} {}", methodToStr(method), logRequestUrl ? url : "URL HIDDEN", this.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(this.headers) : "");
        }
    }

    private byte[] encodeAndCompressBody(String json, Map<String, String> headers, boolean doNotCompress) throws IOException {
        // A null or empty JSON string gives a null body, so the request is sent with no content.
        if (Utilities.isNullOrEmpty(json)) {
            return null;
        }

        byte[] compressedBody;
        try {
            compressedBody = json.getBytes(HeaderUtils.PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", json, HeaderUtils.PROTOCOL_CHARSET);
            throw e;
        }

        if (!doNotCompress) {
            byte[] gzipBody = Utilities.compress(compressedBody);
            // The smaller form is kept. For example, a 12-byte body that compresses to 30 bytes is
            // sent as the original 12 bytes with no Content-Encoding header, while a 5000-byte
            // body that shrinks to 900 bytes is sent compressed and the header is added.
            if (gzipBody.length < compressedBody.length) {
                compressedBody = gzipBody;
                HeaderUtils.addContentEncodingHeader(headers);
            }
        }

        return compressedBody;
    }

    @Override
    public void deliverError(VolleyError error) {
        // Each Volley error goes to the handler, which builds the TransportError and calls
        // errorListener.
        errorHandler.deliverError(error);
    }

    @Override
    protected void deliverResponse(T response, Map<String, String> headers) {
        responseListener.onResponse(response, headers);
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
        return headers == null ? super.getHeaders() : headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // 204 No Content / 304 Not Modified carry no body
            if (response.statusCode == 204 || response.statusCode == 304) {
                Log.debug("RX: {} {}", response.statusCode, response.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                return Response.success(null, null, response.headers);
            }

            // An empty or missing body skips this check, so a body-less reply without a content
            // type still goes on to the success path below.
            if (response.data != null && response.data.length > 0 && !HeaderUtils.isJsonContentType(response.headers)) { //Regardless of whether or not there is a successful response code, ensure the response declares a JSON content type to proceed.
                Log.debug("RX: {} {}", response.statusCode, response.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                return Response.error(new ParseError(new ContentTypeException("Missing JSON Content-Type header")));
            }

            byte[] byteData = response.data;
            if (HeaderUtils.isCompressedContentEncoding(response.headers)) {
                // Decompresses only when Content-Encoding is exactly "gzip"; any other encoding is
                // decoded as it arrives.
                byteData = Utilities.decompress(response.data);
            }

            String json = new String(byteData, HttpHeaderParser.parseCharset(response.headers));

            try {
                if (BuildConfigUtils.isCabInternal()) {
                    // When body logging is on, the text is cut to 2048 characters: a
                    // 5000-character reply logs its first 2048, and a 100-character reply logs
                    // whole.
                    Log.debug("RX: {} {} {}", response.statusCode, response.headers != null ? response.headers.toString() : "", logRequestBody ? (json.length() < MAX_LOG_RESPONSE_LENGTH ? json : json.substring(0, MAX_LOG_RESPONSE_LENGTH)) : "");
                } else {
                    Log.debug("RX: {} {}", response.statusCode, response.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory while building the log line only changes what is logged;
                // parsing below still goes ahead.
                Log.debug("RX: {} {} OOM!", response.statusCode, response.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
            }

            // Empty text yields a successful null result rather than a parse error.
            return Response.success(TextUtils.isEmpty(json) ? null : gson.fromJson(json, responseClass), HttpHeaderParser.parseCacheHeaders(response), response.headers);

        } catch (JsonSyntaxException | IOException | OutOfMemoryError e) {
            // Bad JSON, decompression failures and running out of memory while parsing all become
            // a ParseError, which Volley then passes to deliverError.
            return Response.error(new ParseError(e));
        }
    }

    public static String methodToStr(int method) {
        // Only the four common methods are named; any other value, such as HEAD or PATCH, logs as
        // "UNKNOWN".
        switch (method) {
            case Method.GET:
                return "GET";
            case Method.POST:
                return "POST";
            case Method.PUT:
                return "PUT";
            case Method.DELETE:
                return "DELETE";
            default:
                return "UNKNOWN";
        }
    }
}
