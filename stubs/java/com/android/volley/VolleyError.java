// Stand-in for Volley's VolleyError: a failed request, with the HTTP response when one arrived.
package com.android.volley;

/**
 * Unchecked here: the app's requests override getHeaders() without a throws clause and still call
 * super.getHeaders(), while CabApiClient catches AuthFailureError around getHeaders().
 */
public class VolleyError extends RuntimeException {
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
