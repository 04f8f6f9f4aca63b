// Stand-in for Volley's RequestQueue: four worker threads send the requests, and results are delivered on the main looper.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private static final int NETWORK_THREAD_POOL_SIZE = 4;

    private final HurlStack stack;
    /**
     * Requests start on these workers as soon as add() is called; Volley's RequestQueue only
     * dispatches after start().
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(NETWORK_THREAD_POOL_SIZE, runnable -> {
        Thread thread = new Thread(runnable, "volley-network");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> currentRequests = new HashSet<>();

    public RequestQueue(HurlStack stack) {
        this.stack = stack;
    }

    public <T> Request<T> add(final Request<T> request) {
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        workers.execute(() -> perform(request));
        return request;
    }

    public void cancelAll(Object tag) {
        synchronized (currentRequests) {
            for (Request<?> request : currentRequests) {
                if (tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    /**
     * Sends until the request succeeds or its retry policy gives up. A status other than 2xx or
     * 304 is an error (401/403 as AuthFailureError); parse errors and unexpected exceptions are
     * not retried. A request cancelled meanwhile is not sent again or delivered.
     */
    private <T> void perform(final Request<T> request) {
        Response<T> response = null;
        while (response == null && !request.isCanceled()) {
            try {
                NetworkResponse networkResponse = send(request);
                response = request.parseNetworkResponse(networkResponse);
            } catch (VolleyError error) {
                try {
                    request.getRetryPolicy().retry(error);
                    VolleyLog.d("Retrying %s after %s", request.getUrl(), error);
                } catch (VolleyError finalError) {
                    response = Response.error(finalError);
                }
            } catch (RuntimeException e) {
                response = Response.error(new VolleyError(e));
            }
        }
        final Response<T> result = response;
        mainHandler.post(() -> {
            synchronized (currentRequests) {
                currentRequests.remove(request);
            }
            if (result == null || request.isCanceled()) {
                return;
            }
            if (result.isSuccess()) {
                request.deliverResponse(result.result, result.headers);
            } else {
                request.deliverError(result.error);
            }
        });
    }

    private NetworkResponse send(Request<?> request) throws VolleyError {
        NetworkResponse response;
        try {
            response = stack.performRequest(request);
        } catch (SocketTimeoutException e) {
            throw new TimeoutError(e);
        } catch (IOException e) {
            throw new NetworkError(e);
        }
        int status = response.statusCode;
        if (status == 401 || status == 403) {
            throw new AuthFailureError(response);
        }
        // Every other non-2xx status except 304 becomes a plain VolleyError, which perform retries
        // under the policy. Volley instead throws ClientError for these 4xx statuses without
        // retrying.
        if ((status < 200 || status > 299) && status != 304) {
            throw new VolleyError(response);
        }
        return response;
    }
}
