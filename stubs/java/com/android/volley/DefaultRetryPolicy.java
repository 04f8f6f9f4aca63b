// Stand-in for Volley's DefaultRetryPolicy, with the retry count writable by subclasses.
package com.android.volley;

public class DefaultRetryPolicy {
    protected int mCurrentRetryCount;
    private final int mInitialTimeoutMs;
    private int mCurrentTimeoutMs;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mInitialTimeoutMs = initialTimeoutMs;
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Counts the attempt and grows the timeout; throws the error when no attempt remains.
     */
    public void retry(VolleyError error) throws VolleyError {
        mCurrentRetryCount++;
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
        if (!hasAttemptRemaining()) {
            throw error;
        }
    }

    protected boolean hasAttemptRemaining() {
        return mCurrentRetryCount <= mMaxNumRetries;
    }

    void reset() {
        mCurrentRetryCount = 0;
        mCurrentTimeoutMs = mInitialTimeoutMs;
    }
}
