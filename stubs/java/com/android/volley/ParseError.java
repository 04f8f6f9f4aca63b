// Stand-in for Volley's ParseError: the response could not be turned into the request's result.
package com.android.volley;

public class ParseError extends VolleyError {
    public ParseError(Throwable cause) {
        super(cause);
    }
}
