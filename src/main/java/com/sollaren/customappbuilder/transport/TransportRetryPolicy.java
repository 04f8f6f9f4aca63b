package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Volley only considers network exceptions: Timeout (SO_TIMEOUT or ConnectTimeout) and IOException as retryable.
 * This retry policy also retries server errors (500, 503) and 400 responses whose body matches a configured message.
 */
public class TransportRetryPolicy extends DefaultRetryPolicy {

    /**
     * retry() here never grows the timeout, so each attempt gets 30 s. With 3 retries that is up
     * to 4 attempts, about 120 s of timeouts.
     */
    private static final int MAX_RETRIES = 3;
    private static final int TIMEOUT_MS = 30000;
    private static final float BACKOFF_MULT = 1f;

    private List<String> retryableErrorMessages = null;

    public TransportRetryPolicy() {
        super(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
    }

    /**
     * Is this error retryable? It might be configured as retryable in the """retryableErrorMessages""" setting
     * @param statusCode The status code that was returned by the server.
     * @param e The raw Volley error. This always has a network response here.
     *
     * @return True if this object has been configured such that a retry should be attempted, false otherwise.
     */
    private boolean hasRetryableErrorMessage(int statusCode, VolleyError e) {

        // Only a 400 with a body is matched; the body is decoded with the charset from the
        // response headers.
        if (statusCode == 400 && retryableErrorMessages != null && e.networkResponse.data != null) {

            String mainText;
            try {
                mainText = new String(e.networkResponse.data, HttpHeaderParser.parseCharset(e.networkResponse.headers));
            } catch (UnsupportedEncodingException ignore) {
                // Body can't be decoded, not retryable
                return false;
            }

            // 400 status code is accompanied by an error message
            for (String retryMessage : retryableErrorMessages) {

                // An empty message would match any body with contains(), so it matches only an
                // empty body.
                if (retryMessage.length() == 0) {
                    // Error message is empty, compare against body being empty
                    if (mainText.length() == 0) {
                        // Body is empty
                        return true;
                    }
                } else {
                    if (mainText.contains(retryMessage)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Is this a network related exception (network error, timeout or I/O error)?
     * @param e
     * @return
     */
    public static boolean isNetworkException(Exception e) {
        // Returns false for null.
        return (e != null && (e instanceof NetworkError || e instanceof TimeoutError || e instanceof IOException));
    }

    /**
     * The list is created on first use; duplicate messages are kept.
     */
    public void addRetryableErrorMessage(String message) {
        if (retryableErrorMessages == null) {
            retryableErrorMessages = new ArrayList<>();
        }
        retryableErrorMessages.add(message);
    }

    /**
     * Prepares for the next retry if the error is retryable and an attempt remains.
     *
     * @param error The error code of the last attempt.
     * @throws VolleyError the error if it is not retryable or no attempt remains
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {

        // Without a response the status stays 0, so only a network exception can make the error
        // retryable.
        int statusCode = 0;
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            statusCode = ((NetworkResponse)networkResponse).statusCode;
        }

        // We check for status code 500 and 503 which are typically associated with server errors
        if (isNetworkException(error) || statusCode == 500 || statusCode == 503 || hasRetryableErrorMessage(statusCode, error)) {
            // Retryable
        } else {
            throw error;
        }
        // Counted only for retryable errors; the 4th retryable failure is thrown.
        mCurrentRetryCount++;
        if (!hasAttemptRemaining()) {
            throw error;
        }
        // Reached only when another attempt will be made.
        Analytics.INSTANCE.httpRetry();
        if (isNetworkException(error)) {
            Analytics.INSTANCE.httpNetworkRetry();
        } else {
            Analytics.INSTANCE.httpWebapiRetry();
        }
    }
}
