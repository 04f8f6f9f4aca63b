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
 * A request for retrieving a String response body as plain text
 */
public class StringRequest extends Request<String> {
    private static final Logger Log = LoggerFactory.getLogger(StringRequest.class);

    private final ErrorHandler errorHandler;
    private final Map<String, String> headers;
    private final byte[] requestBody;

    private final Response.Listener<String> responseListener;
    private final Response.Listener<TransportError> errorListener;

    /**
     * Creates a plain String request to a server and expects a plain String result
     *
     * @param url              request url
     * @param headers          map of request headers
     * @param body             post body, may be empty
     * @param method           HTTP method
     * @param tag              tag for cancelling the request
     * @param responseListener listener to receive the String response, must not be null
     * @param errorListener    error listener, must not be null
     */
    public StringRequest(Context context, String url, Map<String, String> headers, String body, int method, String tag, Response.Listener<String> responseListener,
                         Response.Listener<TransportError> errorListener) throws IOException {
        // Null is passed as the base error listener because deliverError below sends errors to
        // errorHandler.
        super(method, url, null);

        // These checks follow the required super call. A missing listener fails construction with
        // IllegalArgumentException.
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

        // Always add text accept header
        HeaderUtils.addAcceptHeader(HeaderUtils.TEXT_CONTENT_TYPE, this.headers);

        // This runs after the header map is final, because compressing the body may add
        // Content-Encoding to this.headers.
        requestBody = encodeAndCompressBody(body, this.headers);
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        // Caching is off, so each request goes to the network.
        setShouldCache(false);
        setTag(tag);

        setRetryPolicy(new TransportRetryPolicy());

        errorHandler = new ErrorHandler();
        errorHandler.setParams(context, errorListener, null, this);


        // Only internal builds log the full headers and body. Other builds strip PII headers and
        // omit the body.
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
        // This remains null for a null or empty body, and getBody returns that null.
        byte[] uncompressedBody = null;

        if (!Utilities.isNullOrEmpty(body)) {
            try {
                uncompressedBody = body.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                // The rethrown exception is an IOException, so it surfaces through the
                // constructor's throws clause.
                throw e;
            }
            byte[] compressedBody = Utilities.compress(uncompressedBody);
            // Compression is kept only if strictly smaller; otherwise the UTF-8 bytes go out with
            // no Content-Encoding header.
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
        return (headers != null) ? headers : super.getHeaders();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // 204 and 304 skip the Content-Type check and succeed with a null body and no cache
            // entry, so the listener must accept null.
            if (response.statusCode == 204 || response.statusCode == 304) {
                Log.debug("RX: {} {}", response.statusCode,
                        (response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                return Response.success(null, null, response.headers);
            } else if (!HeaderUtils.isTextContentType(response.headers)) {
                Log.debug("RX: {} {}", response.statusCode, (response.headers != null)
                        ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                return Response.error(new ParseError(new ContentTypeException("Missing TEXT Content-Type header")));
            }

            byte[] data = response.data;

            // Decompress the body if the server compressed it.
            if (HeaderUtils.isCompressedContentEncoding(response.headers)) {
                // Decompression has to come before the String conversion.
                data = Utilities.decompress(response.data);
            }
            String res =
                    new String(data, HttpHeaderParser.parseCharset(response.headers));

            // Unlike JsonStringRequest, this logs the response body in every build.
            Log.debug("RX: {} {} {}", response.statusCode, (response.headers != null)
                    ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "", res);

            return Response.success(res, HttpHeaderParser.parseCacheHeaders(response),
                    response.headers);
        } catch (IOException e) {
            // A decompress failure or an unknown charset ends up here as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response, Map<String, String> responseHeaders) {
        responseListener.onResponse(response, responseHeaders);
    }
}
