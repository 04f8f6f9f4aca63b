// Stand-in for Volley's NetworkError: the connection failed before an HTTP response arrived.
package com.android.volley;

public class NetworkError extends VolleyError {
    public NetworkError(Throwable cause) {
        super(cause);
    }
}
