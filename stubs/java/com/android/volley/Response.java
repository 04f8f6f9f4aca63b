// Stand-in for Volley's Response, in the variant whose results carry the response headers.
package com.android.volley;

import java.util.Map;

public class Response<T> {

    public interface Listener<T> {
        /**
         * Takes the response headers as a second argument, unlike Volley's Listener, whose
         * onResponse takes only the result.
         */
        void onResponse(T response, Map<String, String> headers);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public final T result;
    public final Cache.Entry cacheEntry;
    public final Map<String, String> headers;
    public final VolleyError error;

    private Response(T result, Cache.Entry cacheEntry, Map<String, String> headers, VolleyError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.headers = headers;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry, Map<String, String> headers) {
        return new Response<>(result, cacheEntry, headers, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<>(null, null, null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
