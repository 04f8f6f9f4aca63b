/*
 * Sends the app's requests to the server API through one shared Volley RequestQueue. Each
 * request's URL is built from the selected domain, and results come back through RequestListener
 * callbacks; most downloads are saved through IDataAccess before the callback runs. Most calls are
 * queued through submitRequest, which first queues a token refresh when the stored access token
 * expires within 60 seconds. errorHelper refreshes the token and re-queues a request the server
 * denied. Batches run through doParallelDownload, which waits in a background task for every
 * response, the first error or a timeout. loginAndSetup and getModuleAndData chain these calls as
 * state machines: their current step lives in the fields loginAndSetupState and
 * getModuleAndDataState, and each success callback starts the next request.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.ActiveTransfersRequest;
import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.AuthenticationRequest;
import com.sollaren.customappbuilder.models.AuthenticationResponse;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.BooleanResult;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.CustomListData;
import com.sollaren.customappbuilder.models.CustomListRequest;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.models.EulaVersion;
import com.sollaren.customappbuilder.models.ExcludeFormDefinition;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.ItemSubmitResponse;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.PasswordChangeRequest;
import com.sollaren.customappbuilder.models.PasswordPolicy;
import com.sollaren.customappbuilder.models.PasswordStatus;
import com.sollaren.customappbuilder.models.Position;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.ResetPasswordResult;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.SignoutRequest;
import com.sollaren.customappbuilder.models.StatusCheckResponse;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TransferBinariesUrlRequest;
import com.sollaren.customappbuilder.models.TransferBinariesUrlRequestItem;
import com.sollaren.customappbuilder.models.TransferBinariesUrlResponse;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferUsersRequest;
import com.sollaren.customappbuilder.models.TransferUsersResponse;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.UtcTimeResponse;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.SecurityManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.sollaren.federal.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the CAB API
 * All API requests are asynchronous and the results are returned using the RequestListener.
 */
public class CabApiClient implements ICabApiClient {
    private static final Logger Log = LoggerFactory.getLogger(CabApiClient.class);

    /**
     * Passed as the withoutAuth flag to addCommonHeaders and submitRequest. True leaves out the
     * auth header and also skips the access token expiry check, so a call made with it works with
     * no stored token at all, as getUtcTime, login and resetPassword need.
     */
    private static final boolean NO_AUTH_HEADER = true;
    /**
     * Time allowed for one round of a parallel batch, in milliseconds. doParallelDownload
     * multiplies it by the number of rounds, so a larger batch gets a longer total timeout rather
     * than a fixed one.
     */
    private static final long PARALLEL_REQUEST_TIMEOUT = 90 * 1000; // 90 seconds
    /**
     * Used only as the divisor that splits a parallel batch into rounds when the timeout is sized.
     * Every request of the batch is still added to the queue at once; nothing here limits how many
     * run together.
     */
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;
    /**
     * Limit on success callbacks handled by the loginAndSetup and getModuleAndData state
     * listeners. The check compares the count before it is incremented, so 101 callbacks pass and
     * the 102nd throws IllegalStateException, which ends the flow with an error instead of looping
     * forever.
     */
    private static final int MAX_ITERATION_COUNT = 100;

    /**
     * Step values shared by both state machines. Each case stores the next step before it starts
     * its request, so that request's success callback resumes at the right case. The values are
     * only compared with each other, never stored or sent, so they just need to be distinct.
     */
    private static final int EULA_ACCEPTED_CHECK = 0;
    private static final int EULA_DOWNLOAD = 1;
    private static final int GET_SETUP = 2;
    private static final int GET_COMPANY_LOGO = 3;
    private static final int GET_MODULE_LIST = 4;
    private static final int GET_MODULE = 5;
    private static final int GET_MODULES = 6;
    private static final int GET_MODULE_ICONS = 7;
    private static final int SEND_CARRIER_INFO = 8;
    private static final int GET_LANGUAGE_PACKS = 9;
    private static final int GET_GPS_SETTINGS = 10;
    private static final int GET_TIMEKEEPING_STATE = 11;
    private static final int GET_USERS = 12;
    private static final int GET_GROUPS = 13;
    private static final int GET_MESSAGES = 14;
    private static final int GET_ORDERS = 15;
    private static final int GET_FORM_TRANSFERS = 16;
    private static final int GET_CUSTOM_LISTS = 17;
    /**
     * Terminal step of both state machines. Reaching it in a success callback passes the info on
     * to the caller's listener and releases the wake lock. Both state fields start with this
     * value, so a new client reports no flow in progress.
     */
    private static final int FINISHED = 99;
    /**
     * Terminal step of loginAndSetup when the server says the EULA is not accepted. The caller
     * receives the downloaded Eula object instead of a finished setup, and setupFinished is not
     * recorded.
     */
    private static final int FINISHED_EULA = 100;

    /**
     * Margin, in seconds, before the access token's expiry at which a refresh becomes due.
     * submitRequest applies the same 60-second margin when it decides whether to refresh before
     * queueing.
     */
    public static final int ACCESS_TOKEN_EXPIRES_OFFSET_SEC = 60;

    /**
     * Used for string resources, wake locks, security checks, building TransportError objects and
     * as the context passed to every request built here.
     */
    private Context context;
    /**
     * The shared Volley queue. Every request, including token refreshes, is added here, and
     * cancelAll removes queued requests by tag.
     */
    private RequestQueue requestQueue;
    /**
     * Source of tokens, device id, selected domain and stored data. setDataAccess can replace it.
     * Callbacks read this field when they run, not when they were built, so a replacement also
     * affects requests already in the queue.
     */
    private IDataAccess dataAccess;

    /**
     * Current step of loginAndSetup; isLoginAndSetupInProgress reports any value other than
     * FINISHED. The field is shared: a second loginAndSetup started while one runs overwrites it,
     * and both listeners then read the same value.
     */
    private int loginAndSetupState = FINISHED;
    /**
     * Current step of getModuleAndData. It is kept apart from loginAndSetupState, so the two flows
     * move through their own switch statements without changing each other's step.
     */
    private int getModuleAndDataState = FINISHED;

    /**
     * Creates a CabApiClient object
     * @param context application context
     * @param requestQueue queue for transport requests
     * @param dataAccess data access object for various configuration and storage functions
     */
    public CabApiClient(Context context, RequestQueue requestQueue, IDataAccess dataAccess) {
        // Keeps the three collaborators for the life of the client. None of them is checked for
        // null here, so a missing one only fails when a method first uses it.
        this.context = context;
        this.requestQueue = requestQueue;
        this.dataAccess = dataAccess;

        // VolleyLog's tag and its DEBUG flag are static, so these two lines change Volley logging
        // for the whole process, not just for requests from this client.
        VolleyLog.setTag(CabApiClient.class.getSimpleName());

        VolleyLog.DEBUG = false;
    }

    @Override
    public void cancelAll(final String tag) {
        // Cancels every queued request carrying this tag. This includes token refresh requests
        // built by submitRequest and errorHelper, since they reuse the caller's tag; a cancelled
        // refresh then never queues the requests that were waiting for it.
        requestQueue.cancelAll(tag);
    }

    /**
     * Queues a batch of prepared requests that all report to one ParallelRequestListener, then
     * waits for them on an AsyncTask thread. requestListener is told once. With ignoreErrors false
     * it gets the first recorded error; otherwise it gets onRequestSuccess with
     * onRequestSuccessInfo. noTokenRefresh is passed to submitRequest as withoutAuth, so the whole
     * batch shares at most one token refresh and one expiry check.
     */
    private void doParallelDownload(final String name,
                                    final List<Request<?>> requests,
                                    final ParallelRequestListener parallelRequestListener,
                                    final String tag,
                                    final RequestListener requestListener,
                                    final boolean ignoreErrors,
                                    final Object onRequestSuccessInfo,
                                    final boolean noTokenRefresh) {
        Log.debug("doParallelDownload() called - requests: {} name: {}", requests.size(), name);
        // The wait loop blocks, so it runs in doInBackground; onPostExecute then delivers the
        // single outcome to requestListener.
        AsyncTask<Void, Void, List<TransportError>> asyncTask = new AsyncTask<Void, Void, List<TransportError>>() {
            @Override
            protected List<TransportError> doInBackground(Void... params) {
                List<TransportError> errors;

                try {
                    // Set timeout based on the number of requests
                    long timeout;
                    // The timeout grows with the batch: requests are counted in rounds of
                    // DEFAULT_NETWORK_THREAD_POOL_SIZE, rounding up. For 10 requests, 10 / 4 = 2
                    // with a remainder of 2, so there are 3 rounds and a timeout of 3 × 90000 =
                    // 270000 ms. For exactly 8 requests there is no remainder, so 2 rounds give
                    // 180000 ms.
                    int requestCount = requests.size();
                    if (requestCount > 0) {
                        int timeoutRounds = requestCount / DEFAULT_NETWORK_THREAD_POOL_SIZE;
                        if ((requestCount % DEFAULT_NETWORK_THREAD_POOL_SIZE) != 0) {
                            timeoutRounds++;
                        }
                        timeout = timeoutRounds * PARALLEL_REQUEST_TIMEOUT;
                        Log.debug("doParallelDownload(): Timeout value: {}", timeout);

                        // The parallel listener is also the error listener for any token refresh
                        // that submitRequest queues. A failed refresh is therefore recorded as one
                        // of the batch's errors, and with errors not ignored it ends the loop
                        // below on the next pass.
                        submitRequest(null, requests, tag, parallelRequestListener, noTokenRefresh);

                        // The start time comes from SystemClock.elapsedRealtime, which keeps
                        // counting through device sleep and is not moved by wall-clock changes, so
                        // the timeout measures real elapsed time.
                        long start = SystemClock.elapsedRealtime();
                        long now;
                        boolean finished = false;
                        // Each pass checks the outcome in a fixed order: recorded errors first,
                        // then the response count, then the elapsed time. An error recorded in the
                        // same second as the last response therefore still aborts the batch when
                        // errors are not ignored.
                        while (!finished) {
                            synchronized (parallelRequestListener) {
                                // Waits up to one second on the listener's monitor, then
                                // re-checks. Because the wait ends after a second even without a
                                // notify, the loop keeps polling and sees progress at most about a
                                // second late.
                                parallelRequestListener.wait(1000);

                                errors = parallelRequestListener.getErrors();
                                // With errors not ignored, the first error ends the wait and
                                // cancels the rest of the batch by tag. Any other queued request
                                // that shares this tag is cancelled with it.
                                if (!ignoreErrors && errors.size() > 0) {
                                    finished = true;
                                    Log.debug("doParallelDownload(): Aborting - name: {} errors: {}", name, errors.size());
                                    requestQueue.cancelAll(tag);
                                } else if (parallelRequestListener.getResponseCount() == requests.size()) {
                                    // Completion is judged only by the listener's response count
                                    // matching the number of requests handed to submitRequest, so
                                    // every request in the list must report back to this listener.
                                    finished = true;
                                    Log.debug("doParallelDownload(): Finished - name: {} errors: {} ", name, errors.size());
                                } else {
                                    now = SystemClock.elapsedRealtime();
                                    long runtime = now - start;
                                    // On timeout the batch is cancelled and a TimeoutException is
                                    // thrown from inside the synchronized block; the catch below
                                    // records it as one more error on the parallel listener, so
                                    // onPostExecute reports it like a failed request.
                                    if (runtime > timeout) {
                                        finished = true;
                                        requestQueue.cancelAll(tag);

                                        throw new TimeoutException(String.format(Locale.US, "doParallelDownload(): Timeout: %s", name));
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty batch queues nothing, and the task returns the fresh listener's
                        // errors, so the caller is told success. Each caller in this class checks
                        // for an empty list before calling.
                        Log.error("doParallelDownload(): Nothing to download - name: {}", name);
                    }
                } catch (IOException | TimeoutException | InterruptedException e) {
                    Log.debug("doParallelDownload(): ", e);
                    // IOException comes from submitRequest and InterruptedException from wait.
                    // Each is wrapped in a TransportError and recorded on the parallel listener,
                    // so all failures reach onPostExecute the same way.
                    parallelRequestListener.addError(new TransportError(context, e));
                }

                // The listener's full error list is returned, including errors recorded by
                // requests that answered after the loop ended; onPostExecute decides what to
                // report from it.
                return parallelRequestListener.getErrors();
            }

            @Override
            protected void onPostExecute(List<TransportError> errors) {
                // Errors are only reported when the ignore errors flag is not set
                if (errors.size() > 0 && !ignoreErrors) {
                    // Only the first recorded error is passed on. Any further errors from the same
                    // batch are dropped here and appear only in the log.
                    requestListener.onRequestError(errors.get(0));
                } else {
                    // Called on main thread
                    requestListener.onRequestSuccess(onRequestSuccessInfo);
                }
            }
        };
        // AsyncTask.execute runs tasks one after another on a shared serial executor by default,
        // so while a batch waits, other AsyncTasks started with execute in the app wait behind it.
        asyncTask.execute();
    }

    /**
     * Sends the old, new and confirmation passwords as JSON in a PUT to the account password
     * endpoint, and passes the parsed response object to the listener. Errors go through
     * errorHelper, so a denied access token leads to a token refresh and a retry of this same
     * request.
     */
    @Override
    public void changePassword(String oldPassword,
                               String newPassword,
                               String newPasswordConfirm,
                               final String tag,
                               final RequestListener requestListener) {
        try {
            Log.debug("changePassword() called");

            // A missing listener is rejected before anything is queued. The catch below then has
            // no listener to notify, so the call ends with only a log entry.
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // The common headers carry the current access token. If that token is close to expiry,
            // submitRequest replaces it after a refresh before the request is sent.
            Map<String, String> headers = addCommonHeaders();
            PasswordChangeRequest request = new PasswordChangeRequest(oldPassword, newPassword, newPasswordConfirm);
            String body = request.toJson();

            GsonRequest<Object> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/account/password"),
                    headers,
                    body,
                    Request.Method.PUT,
                    null,
                    tag,
                    false,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object data, Map<String, String> headers) {
                            requestListener.onRequestSuccess(data);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("changePassword(): {}", error.toString());

                            errorHelper(error, tag, requestListener);
                        }
                    }
            );

            // Queued through submitRequest, so an access token that expires within 60 seconds is
            // refreshed first and written into this request's headers.
            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("changePassword(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Sends a DELETE for the item's registration id and removes the local push registration record
     * once the server accepts it. Invalid-input errors and local failures also delete the record.
     * Other errors leave it in place and go through errorHelper, which may refresh the token and
     * retry the DELETE.
     */
    @Override
    public void deletePushReg(final PushRegItem pushRegItem, String tag, final RequestListener requestListener) {
        try {
            // pushRegItem is dereferenced here before any check, so a null item throws
            // NullPointerException, which is not one of the exception types caught below.
            Log.debug("deletePushRegId() called - id: {} userId: {} regId: {}", pushRegItem.getId(), pushRegItem.getUserId(), pushRegItem.getRegId());
            if (requestListener == null) {
                throw new IllegalArgumentException("Listener must be specified");
            }
            // The built URL is used as the format pattern and the registration id fills its
            // placeholder: with selected domain D and reg id abc the request goes to
            // D/api/v1/push/abc.
            String url = String.format(Locale.US, buildUrl("/api/v1/push/%s"), pushRegItem.getRegId());
            Map<String, String> headers = addCommonHeaders();

            StringRequest stringRequest = new StringRequest(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.DELETE,
                    tag,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String data, Map<String, String> headers) {
                            // The local record is removed only after the server confirms the
                            // DELETE, so a network failure keeps the record for a later attempt.
                            dataAccess.deletePushReg(pushRegItem);

                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("deletePushRegId(): {}", error.toString());

                            // Invalid input is treated as final: retrying the same DELETE cannot
                            // succeed, so the record is dropped and the error reported without a
                            // token refresh.
                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.deletePushReg(pushRegItem);

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(stringRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("deletePushRegId(): ", e);

            // Local failures, including a missing listener or an IOException from submitRequest,
            // also delete the record, so the item is not attempted again.
            dataAccess.deletePushReg(pushRegItem);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Downloads the gps settings and ignores all errors except for unauthorized, forbidden, and gone.
     * @param context context from service
     * @param tag tag for request
     */
    @Override
    public void downloadGpsSettings(final Context context, final String tag) {
        // The wake lock taken here is released in both callbacks below, so it is held until the
        // request has finished. getGpsSettings reports non-auth errors as success, so the success
        // path also covers most failures.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadGpsSettings(): Start");
        getGpsSettings(tag, new RequestListener() {
            @Override
            public void onRequestSuccess(Object info) {
                Log.debug("downloadGpsSettings(): Success");
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String progress) {
            }

            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadGpsSettings(): {}", error.toString());

                // Unauthorized, forbidden or gone responses are stored as a login error through
                // the DataAccess singleton rather than the dataAccess field, so an object set with
                // setDataAccess does not receive them.
                if (error.isUnauthroizedOrForbiddenOrGone()) {
                    DataAccess.getInstance().saveLoginError(error);
                }

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        });
    }

    /**
     * Downloads the messages and ignores all errors except for unauthorized, forbidden, and gone.
     * @param context context from service
     * @param tag tag for request
     */
    @Override
    public void downloadMessages(final Context context, final String tag) {
        // ignoreErrors is false, so any failure, not only unauthorized, forbidden or gone, reaches
        // onRequestError below. The wake lock is released on both paths.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadMessages(): Start");
        getMessages(tag, new RequestListener() {
            @Override
            public void onRequestSuccess(Object info) {
                Log.debug("downloadMessages(): Success");

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String progress) {
            }

            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadMessages(): {}", error.toString());

                // Only these three kinds of error are stored as a login error; other failures are
                // logged and dropped, leaving stored messages unchanged.
                if (error.isUnauthroizedOrForbiddenOrGone()) {
                    DataAccess.getInstance().saveLoginError(error);
                }

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        }, false);
    }

    /**
     * Downloads the orders and ignores all errors except for unauthorized, forbidden, and gone.
     * @param context context from service
     * @param tag tag for request
     */
    @Override
    public void downloadOrders(final Context context, final String tag) {
        // Follows the same pattern as downloadMessages. ignoreErrors false means every failure
        // ends in onRequestError, which stores only unauthorized, forbidden or gone errors before
        // releasing the lock.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadOrders(): Start");
        getOrders(tag, new RequestListener() {
            @Override
            public void onRequestSuccess(Object info) {
                Log.debug("downloadOrders(): Success");

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String progress) {
            }

            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadOrders(): {}", error.toString());

                if (error.isUnauthroizedOrForbiddenOrGone()) {
                    DataAccess.getInstance().saveLoginError(error);
                }

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        }, false);
    }

    /**
     * Downloads the active transfers and ignores all errors except for unauthorized, forbidden, and gone.
     * @param context context from service
     * @param tag tag for request
     */
    @Override
    public void downloadTransfers(final Context context, final String tag) {
        // Runs getActiveTransfers with ignoreErrors false and the same pairing of wake lock
        // acquire and release as the other background download methods. The request leaves out
        // form definitions that are already stored.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadTransfers(): Start");
        getActiveTransfers(tag, new RequestListener() {
            @Override
            public void onRequestSuccess(Object info) {
                Log.debug("downloadTransfers(): Success");

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String progress) {
            }

            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadTransfers(): {}", error.toString());

                if (error.isUnauthroizedOrForbiddenOrGone()) {
                    DataAccess.getInstance().saveLoginError(error);
                }

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        }, false);
    }

    /**
     * Downloads the users for messages and ignores all errors except for unauthorized, forbidden, and gone.
     * @param context context from service
     * @param tag tag for request
     */
    @Override
    public void downloadUsers(final Context context, final String tag) {
        // getUsers turns every error except unauthorized, forbidden or gone into success.
        // onRequestError here therefore only sees errors from that branch, which errorHelper
        // passes on, including a failed token refresh.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadUsers(): Start");
        getUsers(tag, new RequestListener() {
            @Override
            public void onRequestSuccess(Object info) {
                Log.debug("downloadUsers(): Success");

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String progress) {
            }

            @Override
            public void onRequestError(TransportError error) {
                Log.debug("downloadUsers: {}", error.toString());

                if (error.isUnauthroizedOrForbiddenOrGone()) {
                    DataAccess.getInstance().saveLoginError(error);
                }

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        });
    }

    /**
     * Posts the stored transfer form definitions as pairs of company module id and version, and
     * saves the response with saveTransferFormData. Unauthorized, forbidden or gone errors go
     * through errorHelper. Other failures become success when ignoreErrors is true and an error
     * otherwise.
     */
    @Override
    public void getActiveTransfers(final String tag,
                                   final RequestListener requestListener,
                                   final boolean ignoreErrors) {
        try {
            Log.debug("getActiveTransfers() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // Send information about the form definitions we now have.
            // This will allow the server to send only definitions we don't currently have.
            ActiveTransfersRequest activeTransferRequest = new ActiveTransfersRequest();
            activeTransferRequest.setIncludeDefinitions(true);
            // Each stored definition becomes one exclude entry. With nothing stored, the exclude
            // list is sent empty.
            List<TransferFormDefinition> transferFormDefinitions = dataAccess.getTransferFormDefinitionList();
            List<ExcludeFormDefinition> excludeFormDefinitions = new ArrayList<>();
            for (TransferFormDefinition transferFormDefinition : transferFormDefinitions) {
                ExcludeFormDefinition excludeFormDefinition = new ExcludeFormDefinition(
                        transferFormDefinition.getCompanyModuleId(),
                        transferFormDefinition.getVersion());
                excludeFormDefinitions.add(excludeFormDefinition);
            }
            activeTransferRequest.setExcludeFormDefinitions(excludeFormDefinitions);

            String body = activeTransferRequest.toJson();

            GsonRequest<ActiveTransfersResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/activetransfers"),
                    headers,
                    body,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ActiveTransfersResponse.class,
                    null,
                    new Response.Listener<ActiveTransfersResponse>() {
                        @Override
                        public void onResponse(ActiveTransfersResponse activeTransfersResponse, Map<String, String> headers) {
                            // The listener gets null rather than the response; the downloaded
                            // transfers are only available through dataAccess afterwards.
                            dataAccess.saveTransferFormData(context, activeTransfersResponse);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getActiveTransfers(): {}", error.toString());

                            // The auth-related errors are checked first, so even with ignoreErrors
                            // true a denied access token still leads to a refresh and retry rather
                            // than a silent success.
                            if (error.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(error, tag, requestListener);
                            } else if (ignoreErrors) {
                                requestListener.onRequestSuccess(null);
                            } else {
                                requestListener.onRequestError(error);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getActiveTransfers(): ", e);

            if (requestListener != null) {
                // Local failures follow the same ignoreErrors rule as server errors, so the setup
                // flows that pass true carry on past them.
                if (ignoreErrors) {
                    requestListener.onRequestSuccess(null);
                } else {
                    requestListener.onRequestError(new TransportError(context, e));
                }
            }
        }
    }

    /**
     * Gets the binary URLs for the specified transport item.
     * @param transportItem transport item
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getBinaryUrls(final TransportItem transportItem,
                              final String tag,
                              final RequestListener requestListener) {
        // The data type picks the API area and the binary data type picks the media word placed
        // into the path. For data type 2 with binary type 0 the URL is
        // D/api/v1/form/uploadimageurl. Data type 14 or 26 with binary type 1 gives
        // D/api/v1/orders/uploadaudiourl.
        try {
            String urlFormat;
            String url;

            if (transportItem.getDataType() == 2) {
                urlFormat = buildUrl("/api/v1/form/upload%surl");
            } else if (transportItem.getDataType() == 14 ||
                    transportItem.getDataType() == 26) {
                urlFormat = buildUrl("/api/v1/orders/upload%surl");
            } else if (transportItem.isTimekeepingBinaryUrlDataType()) {
                urlFormat = buildUrl("/api/v1/timekeeping/upload%surl");
            } else {
                // Any data type other than those checked above throws here. The catch then records
                // the failure on the item through failTransportBinUrls.
                throw new IllegalArgumentException("Invalid data type");
            }

            String type;
            // Only binary types 0 and 1 are accepted. Any other value throws and is recorded as
            // failed in the same way as an unknown data type.
            if (transportItem.getBinaryDataType() == 0) {
                type = "image";
            } else if (transportItem.getBinaryDataType() == 1) {
                type = "audio";
            } else {
                throw new IllegalArgumentException("Invalid binary URL type");
            }

            url = String.format(Locale.US, urlFormat, type);
            Log.debug("getBinaryUrls() called - id: {} url: {}", transportItem.getId(), url);

            // The listener is checked only after the URL is chosen, so a bad data type is still
            // recorded as failed even when the listener is also missing.
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // The item's data is sent as its string form. The returned array of URL items is
            // handed to updateTransportBinUrls together with the item.
            GsonRequest<BinaryUrlItem[]> gsonRequest = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    BinaryUrlItem[].class,
                    null,
                    new Response.Listener<BinaryUrlItem[]>() {
                        @Override
                        public void onResponse(BinaryUrlItem[] binaryUrlItems, Map<String, String> headers) {
                            dataAccess.updateTransportBinUrls(transportItem, binaryUrlItems);

                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getBinaryUrls: {}", error.toString());

                            // Invalid input is final: the item's binary URLs are marked failed and
                            // the error is reported without a token refresh or retry.
                            if (error.isInvalidInputError()) {
                                dataAccess.failTransportBinUrls(context, transportItem, error.toString());

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getBinaryUrls(): ", e);

            // Local failures, such as an unsupported data type, an IOException or a missing
            // listener, record the exception text as the failure.
            dataAccess.failTransportBinUrls(context, transportItem, e.toString());

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets the company logo.  On error an onRequestSuccess callback is done in order to
     * allow the processing to continue.
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getCompanyLogo(final String tag, final RequestListener requestListener) {
        try {
            // The logo URL is read from stored data, not from an argument; loginAndSetup calls
            // this right after getSetup has saved the setup.
            String url = dataAccess.getLargeLogoUrl();
            Log.debug("getCompanyLogo() called - url: {}", url);

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // A missing URL is not a failure: the listener gets success, so a calling state
            // machine moves on to its next step.
            if (Utilities.isNullOrEmpty(url)) {
                Log.error("Logo url is not present - skipping logo request");
                requestListener.onRequestSuccess(null);
                return;
            }

            // The logo URL is requested exactly as stored, with no common headers, and the request
            // goes straight onto the queue, so no token expiry check is made.
            BinaryRequest<Bitmap> binaryRequest = new BinaryRequest<>(
                    context,
                    url,
                    null,
                    null,
                    null,
                    Request.Method.GET,
                    tag,
                    Bitmap.class,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap, Map<String, String> headers) {
                            try {
                                dataAccess.saveCompanyLogo(bitmap);

                                requestListener.onRequestSuccess(null);
                            } catch (IOException e) {
                                // A failure while saving the bitmap is logged and still reported
                                // as success, in line with the rule that the logo never stops
                                // setup.
                                Log.error("getCompanyLogo(): ", e);

                                requestListener.onRequestSuccess(null);
                            }
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getCompanyLogo(): {}", error.toString());

                            // Network errors, auth errors included, are also reported as success
                            // and never go through errorHelper.
                            requestListener.onRequestSuccess(null);
                        }
                    }
            );

            requestQueue.add(binaryRequest);

        } catch (IllegalArgumentException e) {
            Log.error("getCompanyLogo(): ", e);

            if (requestListener != null) {
                requestListener.onRequestSuccess(null);
            }
        }
    }

    /**
     * Posts the request body to the custom list data endpoint, or to the unique-data endpoint when
     * uniqueData is true, with customListId placed into the path. The parsed CustomListData goes
     * to the listener, and errors go through errorHelper, which may refresh the token and retry.
     */
    @Override
    public void getCustomListData(final String tag,
                                  long customListId,
                                  boolean uniqueData,
                                  CustomListRequest request,
                                  final RequestListener listener) {
        try {
            Log.debug("getCustomListData() called");

            if (listener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            String body = request.toJson();
            // The path constant is used as the format pattern, and customListId fills its
            // placeholder after the domain has been added in front.
            String path = uniqueData ? CUSTOM_LIST_UNIQUE_DATA_URL_PATH : CUSTOM_LIST_DATA_URL_PATH;
            String url = String.format(buildUrl(path), customListId);

            GsonRequest<CustomListData> gsonRequest = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    body,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    CustomListData.class,
                    null,
                    (data, responseHeaders) -> listener.onRequestSuccess(data),
                    (error, responseHeaders) -> {
                        Log.error("getCustomListData(): {}", error.toString());

                        errorHelper(error, tag, listener);
                    }
            );

            // request is serialized before queueing, so a null request throws NullPointerException
            // here, outside the caught types.
            submitRequest(gsonRequest, null, tag, listener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getCustomListData(): ", e);

            if (listener != null) {
                listener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * On a new thread, builds one definition request for each stored custom list id and downloads
     * them as a batch with errors not ignored. The listener is told through doParallelDownload, or
     * through a main-looper Handler post when there is nothing to download or building a request
     * fails.
     */
    @Override
    public void getCustomLists(final String tag,
                               final RequestListener listener) {
        // Reading the ids and building the requests happens on this separate thread, not on the
        // caller's thread.
        new Thread(() -> {
            Log.debug("getCustomLists() called");

            try {
                List<Request<?>> requests = new ArrayList<>();
                ParallelRequestListener parallelRequestListener = new ParallelRequestListener();

                Set<Long> customListIds = dataAccess.getCustomListIds();
                // Each id gets its own request, which reports to the shared parallel listener
                // rather than to the caller, so the caller hears only the batch outcome.
                for (Long customListId: customListIds) {
                    Request<?> request = getCustomListRequest(
                            customListId,
                            tag,
                            parallelRequestListener);
                    requests.add(request);
                }

                if (requests.size() > 0) {
                    // Errors are not ignored here, so the first definition that fails, other than
                    // a missing one, cancels the remaining downloads and is reported to the
                    // caller.
                    doParallelDownload("customLists", requests, parallelRequestListener, tag, listener, false, null, false);
                } else {
                    Log.debug("No custom lists to download");
                    // Posting to the main looper delivers the callback on the main thread rather
                    // than on this worker thread.
                    new Handler(Looper.getMainLooper()).post(() -> listener.onRequestSuccess(null));
                }
            } catch (IllegalArgumentException | IOException e) {
                Log.error("getCustomLists(): ", e);
                // Failures while building requests, such as an IOException, are also delivered on
                // the main thread.
                new Handler(Looper.getMainLooper()).post(() -> listener.onRequestError(new TransportError(context, e)));
            }
        }).start();
    }

    /**
     * Gets a debug URL from the CAB API for the specified transport item.
     * @param transportItem transport item
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getDebugUrl(final TransportItem transportItem,
                            final String tag,
                            final RequestListener requestListener) {
        // Posts the item's data to the log endpoint and stores the returned debug URL through
        // updateTransportDebugUrl. Invalid input and local failures set the item's transport state
        // to 5 directly instead.
        try {
            Log.debug("getDebugUrl() called - id: {}", transportItem.getId());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // The body is the item's data in string form; a null item or null data throws
            // NullPointerException before the request is built.
            GsonRequest<DebugUrlItem> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/log"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    DebugUrlItem.class,
                    null,
                    new Response.Listener<DebugUrlItem>() {
                        @Override
                        public void onResponse(DebugUrlItem debugUrlItem, Map<String, String> headers) {
                            dataAccess.updateTransportDebugUrl(transportItem, debugUrlItem);

                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getDebugUrl(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // Invalid input sets the same transport state as the catch below,
                                // so a debug item that cannot be sent is not left waiting.
                                dataAccess.updateTransportState(context, transportItem, 5, null, true);

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getDebugUrl(): ", e);

            dataAccess.updateTransportState(context, transportItem, 5, null, true);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets the EULA.
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getEula(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getEula() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            // The default locale's string form uses underscores, so it is rewritten with hyphens
            // and then URL-encoded. A locale of en_US becomes en-US, and the URL ends with
            // eula?culture=en-US.
            Locale locale = Locale.getDefault();
            String culture = locale.toString();
            culture = culture.replace('_', '-');
            String url = String.format(Locale.US, buildUrl("/api/v1/eula?culture=%s"), Uri.encode(culture));

            GsonRequest<Eula> gsonRequest = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    Eula.class,
                    null,
                    new Response.Listener<Eula>() {
                        @Override
                        public void onResponse(Eula eula, Map<String, String> headers) {
                            // The Eula object goes to the listener; loginAndSetup passes it on to
                            // its own caller when the flow ends at FINISHED_EULA.
                            requestListener.onRequestSuccess(eula); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getEula(): {}", error.toString());

                            errorHelper(error, tag, requestListener);
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getEula(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets the EULA accepted status for this user from the server.
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getEulaIsAccepted(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getEulaIsAccepted() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // The BooleanResult is passed on unchanged; loginAndSetup's EULA_DOWNLOAD step
            // requires exactly this type and throws on anything else.
            GsonRequest<BooleanResult> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/eula/isaccepted"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    BooleanResult.class,
                    null,
                    new Response.Listener<BooleanResult>() {
                        @Override
                        public void onResponse(BooleanResult booleanResult, Map<String, String> headers) {
                            requestListener.onRequestSuccess(booleanResult); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getEulaIsAccepted(): {}", error.toString());

                            errorHelper(error, tag, requestListener);
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getEulaIsAccepted(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets a binary that is contained in the transfer form.
     * @param binaryUrl url from where the binary can be downloaded
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getFormBinary(final String binaryUrl,
                              final String tag,
                              final RequestListener requestListener) {
        try {

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // An empty or null URL is rejected before queueing; like the listener check, it ends
            // in onRequestError when a listener exists.
            if (TextUtils.isEmpty(binaryUrl)) {
                throw new IllegalArgumentException("binaryUrl is null or empty");
            }

            // No headers required
            BinaryRequest<byte[]> binaryRequest = new BinaryRequest<>(
                    context,
                    binaryUrl,
                    null,
                    null,
                    null,
                    Request.Method.GET,
                    tag,
                    byte[].class,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] data, Map<String, String> headers) {
                            requestListener.onRequestSuccess(data);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getFormBinary(): {}", error.toString());

                            requestListener.onRequestError(error);
                        }
                    }
            );

            // Added directly to the queue: the binary URL is requested with no headers, so no
            // token check is made and errors go to the listener without errorHelper.
            requestQueue.add(binaryRequest);

        } catch (IllegalArgumentException e) {
            Log.error("getFormBinary(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets URLs for the form's transfer binaries.
     * @param formHeaderId form header id returned by the transfer form query
     * @param formCreatedUtc form created time returned by the transfer form query
     * @param binaryId binary id returned by the transfer form query
     * @param dataType data type returned by the transfer form query
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getFormBinaryUrl(long formHeaderId,
                                 DateTime formCreatedUtc,
                                 String binaryId,
                                 int dataType,
                                 final String tag,
                                 final RequestListener requestListener) {
        try {
            Log.debug("getFormBinaryUrls() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // A single binary description is placed in the request's binaries list, built from the
            // values the transfer form query returned.
            Map<String, String> headers = addCommonHeaders();
            TransferBinariesUrlRequest request = new TransferBinariesUrlRequest();
            TransferBinariesUrlRequestItem item = new TransferBinariesUrlRequestItem();
            item.setFormHeaderId(formHeaderId);
            item.setFormCreatedUtc(formCreatedUtc);
            item.setBinaryId(binaryId);
            item.setDataType(dataType);
            request.getBinaries().add(item);
            String body = request.toJson();

            GsonRequest<TransferBinariesUrlResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/binaries"),
                    headers,
                    body,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    TransferBinariesUrlResponse.class,
                    null,
                    new Response.Listener<TransferBinariesUrlResponse>() {
                        @Override
                        public void onResponse(TransferBinariesUrlResponse transferBinariesUrlResponse, Map<String, String> headers) {
                            // The whole TransferBinariesUrlResponse goes to the listener
                            // unchanged; nothing is saved locally.
                            requestListener.onRequestSuccess(transferBinariesUrlResponse); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getFormBinaryUrls(): {}", error.toString());

                            // Only unauthorized, forbidden or gone errors go through errorHelper,
                            // so only those can lead to a token refresh and retry; any other error
                            // is reported at once.
                            if (error.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(error, tag, requestListener);
                            } else {
                                requestListener.onRequestError(error);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getFormBinaryUrls(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets the gps settings.  On error an onRequestSuccess callback is done in order to
     * allow the processing to continue, unless the error is unauthorized, forbidden, or gone.
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getGpsSettings(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getGpsSettings() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<GpsSettings> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/gps/settings"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    GpsSettings.class,
                    null,
                    new Response.Listener<GpsSettings>() {
                        @Override
                        public void onResponse(GpsSettings gpsSettings, Map<String, String> headers) {
                            // The settings are saved before the callback, so a listener that reads
                            // them through dataAccess sees the new values.
                            dataAccess.saveGpsSettings(gpsSettings);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getGpsSettings(): {}", error.toString());

                            // Apart from unauthorized, forbidden or gone, every failure becomes
                            // success, so setup continues and the stored settings stay as they
                            // were.
                            if (error.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(error, tag, requestListener);
                            } else {
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getGpsSettings(): ", e);

            // Local failures also report success.
            if (requestListener != null) {
                requestListener.onRequestSuccess(null);
            }
        }
    }

    /**
     * Gets the groups.  On errors other than unauthorized, forbidden, or gone an
     * onRequestSuccess callback is done in order to allow the processing to continue.
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getGroups(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getGroups() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // Progress is reported before any request, with the same modules text that getUsers,
            // getMessages and getOrders use.
            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<GroupData> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/modules/groups"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    GroupData.class,
                    null,
                    new Response.Listener<GroupData>() {
                        @Override
                        public void onResponse(GroupData data, Map<String, String> headers) {
                            dataAccess.saveGroupData(data);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getGroups(): {}", error.toErrorString());

                            if (error.isUnauthroizedOrForbiddenOrGone()) {
                                // Other errors are reported as success, so a flow that needs
                                // groups continues without them.
                                errorHelper(error, tag, requestListener);
                            } else {
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getGroups(): ", e);

            if (requestListener != null) {
                // Local failures also become success, in line with the rule that groups never stop
                // a flow.
                requestListener.onRequestSuccess(null);
            }
        }
    }

    /**
     * Gets the status for a request that has a status check URL.
     * @param transportItem transport item
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getItemStatus(final TransportItem transportItem,
                              final String tag,
                              final RequestListener requestListener) {
        try {
            Log.debug("getItemStatus() called - id: {}", transportItem.getId());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // The request goes to the item's own status check URL, used as given rather than built
            // from the selected domain.
            GsonRequest<StatusCheckResponse> gsonRequest = new GsonRequest<>(
                    context,
                    transportItem.getStatusCheckUrl(),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    StatusCheckResponse.class,
                    null,
                    new Response.Listener<StatusCheckResponse>() {
                        @Override
                        public void onResponse(StatusCheckResponse statusCheckResponse, Map<String, String> headers) {
                            // Test mode is read on each response. The override is applied before
                            // the status is saved, so the stored status is InProgress as well.
                            int testMode = dataAccess.getTestMode(context);
                            // Test mode 1 forces the in-progress status
                            if (testMode == 1) {
                                statusCheckResponse.setStatus("InProgress");
                                Log.warn("getItemStatus(): Forcing status to {}", statusCheckResponse.getStatus());
                            }

                            // The server's status string and error details are saved together
                            // through updateTransportStatus; the listener only gets null.
                            dataAccess.updateTransportStatus(context, transportItem, statusCheckResponse.getStatus(), statusCheckResponse.getErrorDetails());

                            Log.debug(statusCheckResponse.getErrorDetails());

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getItemStatus(): {}", error.toString());

                            // Invalid input marks the item Failed with the error text, the same
                            // update the catch below makes for local failures.
                            if (error.isInvalidInputError()) {
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getFormStatus(): ", e);

            // The catch logs under a different method name but makes the same Failed update as an
            // invalid-input response.
            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString());

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets the language packs for all form modules.  The default language pack of each form
     * module is requested, as well as the selected culture's language pack where available.
     * The requests are downloaded in parallel.
     * @param selectedCulture culture selected by the user (if different)
     * @param moduleList list of modules
     * @param tag tag for request
     * @param listener listener for async callbacks
     * @param ignoreErrors true if errors should be ignored
     */
    @Override
    public void getLanguagePacks(String selectedCulture,
                                 ModuleList moduleList,
                                 String tag,
                                 RequestListener listener,
                                 boolean ignoreErrors) {
        // With a default pack en-US and a selected culture es-MX that the module lists as
        // available, a form module with id 42 yields two requests: /api/v1/forms/langpack/42/en-US
        // and /api/v1/forms/langpack/42/es-MX. With no selected culture, only the first is made.
        Log.debug("getLanguagePacks() called");

        try {
            List<Request<?>> requests = new ArrayList<>();
            ParallelRequestListener parallelRequestListener = new ParallelRequestListener();

            // A null module list yields no requests and an immediate success. loginAndSetup passes
            // null here when getModules had nothing to update.
            if (moduleList != null) {
                for (Module module : moduleList.getModules()) {
                    // Only form modules have language packs; modules of any other type are skipped
                    // in both passes.
                    if (module.getType() == ModuleType.Form) {

                        // A form module without a default pack name gets no default request; it
                        // can still get a selected-culture request in the second pass.
                        if (!TextUtils.isEmpty(module.getDefaultLangPack())) {
                            Request<?> request = getLanguagePackRequest(
                                    module.getCompanyModuleId(),
                                    module.getDefaultLangPack(),
                                    module.getVersion(),
                                    tag,
                                    parallelRequestListener);
                            requests.add(request);
                        } else {
                            Log.error("Default language pack is null or empty - companyModuleId: {} name: {}", module.getCompanyModuleId(), module.getName());
                        }

                    }
                }

                // The second pass adds the selected culture only when it differs from the module's
                // default pack and the module lists it as available, so the same pack is never
                // requested twice.
                if (!TextUtils.isEmpty(selectedCulture)) {
                    for (Module module : moduleList.getModules()) {
                        if (module.getType() == ModuleType.Form) {

                            if (!selectedCulture.equals(module.getDefaultLangPack())) {
                                if (module.isLanguagePackAvailable(selectedCulture)) {
                                    Request<?> request = getLanguagePackRequest(
                                            module.getCompanyModuleId(),
                                            selectedCulture,
                                            module.getVersion(),
                                            tag,
                                            parallelRequestListener);
                                    requests.add(request);
                                } else {
                                    Log.warn("Selected culture language pack not available for module - companyModuleId: {} name: {}", module.getCompanyModuleId(), module.getName());
                                }
                            } else {
                                Log.warn("Selected culture language pack is same as default language pack - companyModuleId: {} name: {}", module.getCompanyModuleId(), module.getName());
                            }

                        }
                    }
                }
            }

            if (requests.size() > 0) {
                // Each request's own error handler decides what counts as a failure: a missing
                // pack is success, auth errors go through errorHelper, and other errors are
                // reported as errors. ignoreErrors then decides whether those stop the batch.
                doParallelDownload("language packs", requests, parallelRequestListener, tag, listener, ignoreErrors, null, false);
            } else {
                Log.debug("No language packs to download");
                // Called synchronously on the caller's thread, unlike the batch path, which
                // answers later from onPostExecute.
                listener.onRequestSuccess(null);
            }

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getLanguagePacks(): ", e);

            listener.onRequestError(new TransportError(context, e));
        }
    }

    @Override
    public void getMessages(final String tag,
                            final RequestListener requestListener,
                            final boolean ignoreErrors) {
        try {
            Log.debug("getMessages() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));

            Map<String, String> headers = addCommonHeaders();

            // The stored last-modified value is sent as an If-Modified-Since header, so the server
            // can skip unchanged messages.
            String lastModified = dataAccess.getMessagesLastModified();
            HeaderUtils.addIfModifiedSinceHeader(lastModified, headers);

            GsonRequest<MessageData> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/messages"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    MessageData.class,
                    null,
                    new Response.Listener<MessageData>() {
                        @Override
                        public void onResponse(MessageData messageData, Map<String, String> headers) {
                            // A null body saves nothing and keeps the old last-modified value; the
                            // listener still gets success.
                            if (messageData != null) {
                                // The new Last-Modified response header is saved with the data, so
                                // the next call sends it back.
                                String lastModified = HeaderUtils.getLastModified(headers);
                                dataAccess.saveMessageData(context, messageData, lastModified);
                            } else {
                                Log.debug("No messages returned");
                            }

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getMessages(): {}", error.toString());

                            // Auth errors are checked first, so even with ignoreErrors true a
                            // denied token is refreshed and the request retried.
                            if (error.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(error, tag, requestListener);
                            } else if (ignoreErrors) {
                                requestListener.onRequestSuccess(null);
                            } else {
                                requestListener.onRequestError(error);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getMessages(): ", e);

            if (requestListener != null) {
                if (ignoreErrors) {
                    requestListener.onRequestSuccess(null);
                } else {
                    requestListener.onRequestError(new TransportError(context, e));
                }
            }
        }
    }

    /**
     * Gets the module for the specified ID and saves it.
     * @param companyModuleId company module ID
     * @param tag tag for request
     * @param listener listener for async callbacks
     */
    @Override
    public void getModule(final long companyModuleId, final String tag, final RequestListener listener) {
        try {
            Log.debug("getModule() called");

            if (listener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            // With company module id 42 the URL is D/api/v1/module/42.
            String url = String.format(Locale.US, buildUrl("/api/v1/module/%d"), companyModuleId);

            GsonRequest<Module> gsonRequest = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    Module.class,
                    null,
                    new Response.Listener<Module>() {
                        @Override
                        public void onResponse(Module module, Map<String, String> headers) {
                            dataAccess.saveModule(module);

                            // The Module itself goes to the listener; getModuleAndData keeps it
                            // for its language pack step.
                            listener.onRequestSuccess(module); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getModule(): {}", error.toString());

                            // Every other error, including forbidden errors that are not
                            // ignorable, goes through errorHelper.
                            if (!error.isIgnorableForbiddenError()) {
                                errorHelper(error, tag, listener);
                            } else {
                                // Ignorable forbidden errors are reported without a token refresh
                                listener.onRequestError(error);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, listener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getModule(): ", e);

            if (listener != null) {
                listener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Downloads one module and the data its type needs, as a chain of requests driven by a private
     * listener whose success callback switches on getModuleAndDataState. For a Messaging module on
     * a build where isEncoreBased is false, the steps run GET_MODULE, GET_MODULES,
     * GET_MODULE_ICONS, GET_USERS, GET_GROUPS, GET_MESSAGES, GET_CUSTOM_LISTS and FINISHED. The
     * last step forwards the info to the caller and releases the wake lock taken before the first
     * step.
     */
    @Override
    public void getModuleAndData(final long companyModuleId,
                                 final ModuleType type,
                                 final String tag,
                                 final RequestListener requestListener) {
        Log.debug("getModuleAndData() called");

        // The step is set before the first callback so the listener starts at GET_MODULE. A flow
        // that is already running is overwritten, not queued.
        getModuleAndDataState = GET_MODULE;
        RequestListener stateListener = new RequestListener() {
            // Counts every success callback, the starting one included, against
            // MAX_ITERATION_COUNT.
            private int iterationCount = 0;
            // Filled from the info of getModule's success, the only step whose info is a Module;
            // the language pack step reads it.
            private Module module = null;

            @Override
            public void onRequestSuccess(Object info) {
                try {
                    // Only Module info replaces the field. The null, Boolean or ModuleList info
                    // from other steps leaves it as it is.
                    if (info != null) {
                        if (info instanceof Module) {
                            module = (Module) info;
                        }
                    }

                    if (iterationCount++ > MAX_ITERATION_COUNT) {
                        throw new IllegalStateException(context.getResources().getString(R.string.max_iterations_error));
                    }

                    // Each case stores the next step before it starts its request, because some
                    // calls answer synchronously, such as getModules with nothing to update, and
                    // that callback must already find the next step.
                    switch (getModuleAndDataState) {
                        case GET_MODULE: {
                            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));
                            getModuleAndDataState = GET_MODULES;
                            getModule(companyModuleId, tag, this);
                            break;
                        }

                        case GET_MODULES: {
                            getModuleAndDataState = GET_MODULE_ICONS;
                            getModules(tag, this);
                            break;
                        }

                        case GET_MODULE_ICONS: {
                            // After the icons, builds where isEncoreBased is true take the
                            // language pack step first; that step then picks the same
                            // type-specific step the other branches choose here.
                            if (BuildConfigUtils.isEncoreBased()) {
                                getModuleAndDataState = GET_LANGUAGE_PACKS;
                            } else if (type == ModuleType.TimeKeeping) {
                                getModuleAndDataState = GET_TIMEKEEPING_STATE;
                            } else if (type == ModuleType.Messaging) {
                                getModuleAndDataState = GET_USERS;
                            } else if (type == ModuleType.Dispatching) {
                                getModuleAndDataState = GET_ORDERS;
                            } else if (type == ModuleType.FormRouting) {
                                getModuleAndDataState = GET_FORM_TRANSFERS;
                            } else {
                                // Module types with no extra data, Form among them, go straight to
                                // custom lists.
                                getModuleAndDataState = GET_CUSTOM_LISTS;
                            }

                            getModuleIcons(tag, this);
                            break;
                        }

                        // Reached only on builds where isEncoreBased is true; it repeats the type
                        // choice so the flow continues with the same data step as other builds.
                        case GET_LANGUAGE_PACKS: {
                            if (type == ModuleType.TimeKeeping) {
                                getModuleAndDataState = GET_TIMEKEEPING_STATE;
                            } else if (type == ModuleType.Messaging) {
                                getModuleAndDataState = GET_USERS;
                            } else if (type == ModuleType.Dispatching) {
                                getModuleAndDataState = GET_ORDERS;
                            } else if (type == ModuleType.FormRouting) {
                                getModuleAndDataState = GET_FORM_TRANSFERS;
                            } else {
                                getModuleAndDataState = GET_CUSTOM_LISTS;
                            }

                            ModuleList moduleList = new ModuleList();
                            // The list holds only the module returned by getModule, so packs are
                            // fetched for this one module. The true argument below ignores pack
                            // errors.
                            moduleList.getModules().add(module); // Add only needed module

                            String selectedCulture = dataAccess.getSelectedCulture();
                            getLanguagePacks(selectedCulture, moduleList, tag, this, true);
                            break;
                        }

                        case GET_TIMEKEEPING_STATE:
                            getModuleAndDataState = GET_CUSTOM_LISTS;
                            // ignoreErrors true lets a failed state download continue to custom
                            // lists, and forceStateUpdate false means a null state is not saved.
                            getTimekeepingState(tag, this, true, false);
                            break;

                        // Messaging modules need users, then groups, then messages. These three
                        // always run together, each setting the next.
                        case GET_USERS:
                            getModuleAndDataState = GET_GROUPS;
                            getUsers(tag, this);
                            break;

                        case GET_GROUPS:
                            getModuleAndDataState = GET_MESSAGES;
                            getGroups(tag, this);
                            break;

                        case GET_MESSAGES:
                            getModuleAndDataState = GET_CUSTOM_LISTS;
                            getMessages(tag, this, true);
                            break;

                        case GET_ORDERS:
                            getModuleAndDataState = GET_CUSTOM_LISTS;
                            getOrders(tag, this, true);
                            break;

                        case GET_FORM_TRANSFERS:
                            getModuleAndDataState = GET_CUSTOM_LISTS;
                            getActiveTransfers(tag, this, true);
                            break;

                        case GET_CUSTOM_LISTS:
                            getModuleAndDataState = FINISHED;
                            getCustomLists(tag, this);
                            break;

                        case FINISHED:
                            // info here is what getCustomLists reported, which is null on each of
                            // its success paths.
                            requestListener.onRequestSuccess(info);
                            releaseWakeLock();
                            break;

                        default:
                            Log.debug("Unknown ModuleAndDataState: {}", getModuleAndDataState);
                            break;
                    }
                } catch (IllegalStateException e) {
                    // Raised by the iteration limit; it becomes an error to the caller through
                    // onRequestError.
                    onRequestError(new TransportError(context, e));
                    releaseWakeLock();
                }
            }

            @Override
            public void onRequestProgress(String progress) {
                requestListener.onRequestProgress(progress);
            }

            @Override
            public void onRequestError(TransportError error) {
                // An error at any step ends the whole flow: the step is reset to FINISHED, the
                // caller hears the error, and the wake lock is released.
                getModuleAndDataState = FINISHED;

                requestListener.onRequestError(error);

                releaseWakeLock();
            }

            private void releaseWakeLock() {
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        };

        // The wake lock is acquired before the first step and released by the FINISHED case or by
        // onRequestError.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        // Boolean false is only a non-null starting value. It is not a Module, so the module field
        // stays null until getModule answers.
        stateListener.onRequestSuccess(false);
    }

    /**
     * Gets icons for the modules that need an icon update and ignores all errors so that we can
     * continue even if errors occur for one or more modules.
     * @param tag tag for requests
     * @param listener listener for async callbacks
     */
    @Override
    public void getModuleIcons(String tag, RequestListener listener) {
        Log.debug("getModuleIcons() called");

        List<Request<?>> requests = new ArrayList<>();
        ParallelRequestListener parallelRequestListener = new ParallelRequestListener();
        // Reads the stored modules, so it sees the updates saved by the earlier getModuleList and
        // getModules steps in both state machines.
        ModuleList dbModules = dataAccess.getModules(false);

        for (Module dbModule : dbModules.getModules()) {
            // Only request icons that have been changed
            if (dbModule.isNeedsIconUpdate()) {
                Request<?> iconRequest = getModuleIconRequest(dbModule, tag, parallelRequestListener);
                // A module without an icon URL gets no request, so the batch size, and the
                // response count the wait loop expects, leave it out.
                if (iconRequest != null) {
                    requests.add(iconRequest);
                }
            }
        }

        if (requests.size() > 0) {
            // Errors are ignored so one bad icon does not stop the rest. noTokenRefresh is true
            // because icon requests carry no headers and so need no access token.
            doParallelDownload("module icons", requests, parallelRequestListener, tag, listener, true, null, true);
        } else {
            Log.debug("No module icons to download");
            // With no icons to fetch, the listener is told success synchronously, on the caller's
            // thread.
            listener.onRequestSuccess(null);
        }
    }

    /**
     * Gets the list of modules and saves it.
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getModuleList(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getModulesList() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<ModuleList> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/modules"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    ModuleList.class,
                    null,
                    new Response.Listener<ModuleList>() {
                        @Override
                        public void onResponse(ModuleList moduleList, Map<String, String> headers) {
                            // saveModules stores the server's module list; getModules and
                            // getModuleIcons then work from the stored copy rather than from this
                            // response.
                            dataAccess.saveModules(context, moduleList);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getModuleList(): {}", error.toString());

                            errorHelper(error, tag, requestListener);
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getModuleList(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Downloads the form and timekeeping modules that need an update.  On success the
     * updated form modules are passed to the listener.
     * @param tag tag for requests
     * @param listener listener for async callbacks
     */
    @Override
    public void getModules(String tag, RequestListener listener) {
        Log.debug("getModules() called");

        try {
            List<Request<?>> requests = new ArrayList<>();
            ParallelRequestListener parallelRequestListener = new ParallelRequestListener();
            ModuleList dbModules = dataAccess.getModules(false);
            ModuleList updatedModules = new ModuleList();

            // Only modules that the stored copy marks as needing an update are fetched, each with
            // its own request.
            for (Module dbModule : dbModules.getModules()) {
                if (dbModule.needsModuleUpdate()) {
                    if (dbModule.getType() == ModuleType.Form) {
                        Request<?> request = getFormModuleRequest(
                                dbModule.getCompanyModuleId(),
                                tag,
                                parallelRequestListener);
                        requests.add(request);
                        // Only form modules are listed in updatedModules; timekeeping modules are
                        // downloaded and saved but not listed.
                        updatedModules.getModules().add(dbModule);
                    } else if (dbModule.getType() == ModuleType.TimeKeeping) {
                        Request<?> request = getTimekeepingModuleRequest(
                                dbModule.getCompanyModuleId(),
                                tag,
                                parallelRequestListener);
                        requests.add(request);
                    }
                }
            }

            if (requests.size() > 0) {
                // updatedModules is the success info, so loginAndSetup receives the updated form
                // modules for its language pack step. Errors are not ignored, so one failed module
                // download fails the whole step.
                doParallelDownload("modules", requests, parallelRequestListener, tag, listener, false, updatedModules, false);
            } else {
                Log.debug("No modules to download");
                // With nothing to update, the success info is null rather than an empty list, and
                // it is delivered synchronously.
                listener.onRequestSuccess(null);
            }
        } catch (IllegalArgumentException | IOException e) {
            Log.error("getModules(): ", e);

            listener.onRequestError(new TransportError(context, e));
        }
    }

    @Override
    public void getOrders(final String tag,
                          final RequestListener requestListener,
                          final boolean ignoreErrors) {
        try {
            Log.debug("getOrders() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<OrderData> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    OrderData.class,
                    null,
                    new Response.Listener<OrderData>() {
                        @Override
                        public void onResponse(OrderData orderData, Map<String, String> headers) {
                            // Orders are saved before the callback, and the listener only gets
                            // null; callers read the orders back through dataAccess.
                            dataAccess.saveOrderData(context, orderData);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getOrders(): {}", error.toString());

                            // Auth errors are checked before ignoreErrors, so a denied token still
                            // leads to a refresh and a retry of the orders request.
                            if (error.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(error, tag, requestListener);
                            } else if (ignoreErrors) {
                                requestListener.onRequestSuccess(null);
                            } else {
                                requestListener.onRequestError(error);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getOrders(): ", e);

            if (requestListener != null) {
                if (ignoreErrors) {
                    requestListener.onRequestSuccess(null);
                } else {
                    requestListener.onRequestError(new TransportError(context, e));
                }
            }
        }
    }

    @Override
    public void getPasswordPolicy(String culture, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getPasswordPolicy() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            // The culture is inserted as passed: with en-US the URL ends with
            // passwordpolicy?culture=en-US.
            String url = String.format(
                    Locale.US,
                    buildUrl("/api/v1/account/passwordpolicy?culture=%s"),
                    culture);

            GsonRequest<PasswordPolicy> gsonRequest = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    PasswordPolicy.class,
                    null,
                    new Response.Listener<PasswordPolicy>() {
                        @Override
                        public void onResponse(PasswordPolicy passwordPolicy, Map<String, String> headers) {
                            // The parsed policy goes to the listener unchanged and is not stored.
                            requestListener.onRequestSuccess(passwordPolicy);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getPasswordPolicy(): {}", error.toString());

                            errorHelper(error, tag, requestListener);
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getPasswordPolicy(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void getPasswordStatus(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getPasswordStatus() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<PasswordStatus> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/account/password/status"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    PasswordStatus.class,
                    null,
                    new Response.Listener<PasswordStatus>() {
                        @Override
                        public void onResponse(PasswordStatus passwordStatus, Map<String, String> headers) {
                            // The expiration days are stored before the status object is passed
                            // on, so the stored value is current when the listener runs.
                            dataAccess.setPasswordExpirationDays(passwordStatus.getPasswordExpirationDays());
                            requestListener.onRequestSuccess(passwordStatus);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getPasswordStatus(): {}", error.toString());

                            errorHelper(error, tag, requestListener);
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getPasswordStatus(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void getPushRegId(final PushRegItem pushRegItem, String tag, final RequestListener requestListener) {
        try {
            Log.debug("getPushRegId() called - id: {} userId: {}", pushRegItem.getId(), pushRegItem.getUserId());

            if (requestListener == null) {
                throw new IllegalArgumentException("Listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // A POST without a body. The server's response string is stored as the item's
            // registration id through updatePushRegId.
            StringRequest stringRequest = new StringRequest(
                    context,
                    buildUrl("/api/v1/push/createid"),
                    headers,
                    null,
                    Request.Method.POST,
                    tag,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String data, Map<String, String> headers) {
                            dataAccess.updatePushRegId(pushRegItem, data);

                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getPushRegId(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.deletePushReg(pushRegItem);

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(stringRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getPushRegId(): ", e);

            // Local failures delete the item, as in deletePushReg, so a registration that cannot
            // even be sent is not attempted again.
            dataAccess.deletePushReg(pushRegItem);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets the setup and saves it.
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getSetup(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getSetup() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<Setup> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/setup"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    Setup.class,
                    null,
                    new Response.Listener<Setup>() {
                        @Override
                        public void onResponse(Setup setup, Map<String, String> headers) {
                            dataAccess.saveSetup(setup);

                            // Boolean.TRUE is the success info. loginAndSetup ignores it and moves
                            // to the logo step, which reads the logo URL from stored data.
                            requestListener.onRequestSuccess(Boolean.TRUE);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getSetup(): {}", error.toString());

                            errorHelper(error, tag, requestListener);
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getSetup(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets the time keeping state from the server.
     * @param tag tag for request
     * @param requestListener listener for request result
     * @param ignoreErrors true if errors should be ignored and not reported to the UI
     * @param forceStateUpdate true if expired or invalid state should be recorded
     */
    @Override
    public void getTimekeepingState(final String tag,
                                    final RequestListener requestListener,
                                    final boolean ignoreErrors,
                                    final boolean forceStateUpdate) {
        try {
            Log.debug("getTimekeepingState() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<TimekeepingStateData> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/timekeeping/state"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    TimekeepingStateData.class,
                    null,
                    new Response.Listener<TimekeepingStateData>() {
                        @Override
                        public void onResponse(TimekeepingStateData stateData, Map<String, String> headers) {
                            // A null state is skipped unless forceStateUpdate is true; in that
                            // case null is passed to saveTimekeepingStateData, so a response with
                            // no state still updates the store.
                            if (stateData == null && !forceStateUpdate) {
                                Log.debug("getTimekeepingState(): No timekeeping state returned");
                            } else {
                                dataAccess.saveTimekeepingStateData(context, stateData, forceStateUpdate);
                            }

                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getTimekeepingState(): {}", error.toString());

                            if (error.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(error, tag, requestListener);
                            } else if (ignoreErrors) {
                                requestListener.onRequestSuccess(null);
                            } else {
                                requestListener.onRequestError(error);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getTimekeepingState(): ", e);

            if (requestListener != null) {
                if (ignoreErrors) {
                    requestListener.onRequestSuccess(null);
                } else {
                    requestListener.onRequestError(new TransportError(context, e));
                }
            }
        }
    }

    /**
     * Gets the transfer users
     * @param userIds list of user IDs to get
     * @param groupIds list of group IDs to get
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getTransferUsers(final List<Integer> userIds,
                                 final List<Long> groupIds,
                                 final String tag,
                                 final RequestListener requestListener) {
        try {
            Log.debug("getTransferUsers() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            TransferUsersRequest request = new TransferUsersRequest();
            // Null or empty id lists are left unset on the request rather than sent as empty
            // lists.
            if (userIds != null && userIds.size() > 0) {
                request.setUserIds(userIds);
            }
            if (groupIds != null && groupIds.size() > 0) {
                request.setGroupIds(groupIds);
            }
            String body = request.toJson();

            GsonRequest<TransferUsersResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/users"),
                    headers,
                    body,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    TransferUsersResponse.class,
                    null,
                    new Response.Listener<TransferUsersResponse>() {
                        @Override
                        public void onResponse(TransferUsersResponse transferUsersResponse, Map<String, String> headers) {
                            // The response goes to the listener unchanged and nothing is stored.
                            requestListener.onRequestSuccess(transferUsersResponse);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getTransferUsers(): {}", error.toString());

                            if (error.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(error, tag, requestListener);
                            } else {
                                requestListener.onRequestError(error);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getTransferUsers(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Gets the users for messages.  On errors other than unauthorized, forbidden, or gone an
     * onRequestSuccess callback is done in order to allow the processing to continue.
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void getUsers(final String tag, final RequestListener requestListener) {
        try {
            Log.debug("getUsers() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));

            Map<String, String> headers = addCommonHeaders();

            // The users JSON is passed on as a string
            JsonStringRequest jsonStringRequest = new JsonStringRequest(
                    context,
                    buildUrl("/api/v1/modules/users"),
                    headers,
                    null,
                    Request.Method.GET,
                    tag,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String usersJson, Map<String, String> headers) {
                            // saveUserData parses the raw JSON. A parse failure is logged and
                            // still treated as success, so a malformed user list does not stop a
                            // setup flow.
                            try {
                                // The Last-Modified response header is stored with the users,
                                // although this request sends no If-Modified-Since header.
                                String lastModified = HeaderUtils.getLastModified(headers);
                                dataAccess.saveUserData(usersJson, lastModified);

                                requestListener.onRequestSuccess(null); // Uses callback
                            } catch (JsonParseException e) {
                                Log.error("getUsers(): ", e);

                                // Continue processing
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("getUsers(): {}", error.toString());

                            if (error.isUnauthroizedOrForbiddenOrGone()) {
                                errorHelper(error, tag, requestListener);
                            } else {
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    }
            );

            submitRequest(jsonStringRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getUsers(): ", e);

            if (requestListener != null) {
                requestListener.onRequestSuccess(null);
            }
        }
    }

    /**
     * Gets the current UTC time from the CAB API.
     * @param tag tag for request
     * @param listener listener for results
     */
    @Override
    public void getUtcTime(String tag, RequestListener listener) {
        try {
            Log.debug("getUtcTime() called");

            if (listener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // No auth header is added and, through the matching flag on submitRequest, no token
            // check is made, so this works with no stored token.
            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);

            GsonRequest<UtcTimeResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/currenttime"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    UtcTimeResponse.class,
                    null,
                    (response, responseHeaders) -> listener.onRequestSuccess(response),
                    (error, responseHeaders) -> {
                        Log.error("getUtcTime(): {}", error.toString());

                        // Errors go straight to the listener; errorHelper is not used because the
                        // request carries no token.
                        listener.onRequestError(error);
                    }
            );

            submitRequest(gsonRequest, null, tag, listener, NO_AUTH_HEADER);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("getUtcTime(): ", e);

            if (listener != null) {
                listener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public boolean isLoginAndSetupInProgress() {
        // True from the moment loginAndSetup sets its first step until the listener reaches
        // FINISHED or reports an error. A flow that ends at FINISHED_EULA leaves that value in
        // place, so this keeps returning true until a later call changes the state.
        return loginAndSetupState != FINISHED;
    }

    /**
     * Logs the user in.
     * @param userName user name
     * @param password password
     * @param sessionStartTime coordinated universal time
     * @param location current location
     * @param passcodeEnabled true if passcode is enabled
     * @param deviceRooted true if device is rooted
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void login(final String userName,
                      final String password,
                      final DateTime sessionStartTime,
                      final Location location,
                      final boolean passcodeEnabled,
                      final boolean deviceRooted,
                      final String tag,
                      final RequestListener requestListener) {
        try {
            // The user name is logged only on builds where isCabInternal is true.
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("login() called - userName: {}", userName);
            } else {
                Log.debug("login() called");
            }

            if (userName == null) {
                throw new IllegalArgumentException("userName must be specified");
            }

            if (password == null) {
                throw new IllegalArgumentException("password must be specified");
            }

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // The credentials are sent as the string form of AuthenticationRequest with a
            // form-urlencoded content type, not as JSON.
            AuthenticationRequest requestObj = new AuthenticationRequest(userName, password);
            String body = requestObj.toString();

            // No auth header is added, since this call is what obtains the tokens. Date, session
            // start, location and security headers go with the credentials.
            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            HeaderUtils.addDateHeader(sessionStartTime, headers);
            HeaderUtils.addUserSessionHeaders(sessionStartTime, location, headers);
            HeaderUtils.addSecurityHeaders(passcodeEnabled, deviceRooted, headers);

            AuthenticationErrorHandler authenticationErrorHandler = new AuthenticationErrorHandler();

            GsonRequest<AuthenticationResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/token"),
                    headers,
                    body,
                    Request.Method.POST,
                    "x-www-form-urlencoded",
                    tag,
                    false,
                    true,
                    true,
                    AuthenticationResponse.class,
                    authenticationErrorHandler,
                    new Response.Listener<AuthenticationResponse>() {
                        @Override
                        public void onResponse(AuthenticationResponse authenticationResponse, Map<String, String> headers) {
                            // Both tokens are stored before the temporary password check, so a
                            // temporary-password login still leaves an access token stored, which
                            // changePassword's authenticated request reads.
                            dataAccess.saveRefreshToken(authenticationResponse.getRefresh_token(), authenticationResponse.getSessionId());
                            dataAccess.saveAccessToken(authenticationResponse.getAccess_token(), authenticationResponse.getExpires_in());

                            // Temporary passwords are reported as an error
                            if (authenticationResponse.hasTemporaryPassword()) {
                                Log.debug("login(): Temporary password detected");

                                // A temporary password is reported through onRequestError, even
                                // though the login itself succeeded.
                                requestListener.onRequestError(new TransportError(true));
                            } else {
                                requestListener.onRequestSuccess(null);
                            }
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("login(): {}", error.toString());

                            requestListener.onRequestError(error);
                        }
                    }
            );

            // Added straight to the queue, so no token expiry check runs, and errors are passed on
            // without errorHelper.
            requestQueue.add(gsonRequest);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("login(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Logs the user in and performs the setup.  If the login has already been done, the
     * processing starts at the setup step.
     * @param userName user name for authentication
     * @param password password for authentication
     * @param sessionStartTime time of session start
     * @param location current location for session start
     * @param passcodeEnabled true if passcode is enabled
     * @param deviceRooted true if device is rooted
     * @param loginAlreadyDone if the login has already been done
     * @param tag request tag
     * @param requestListener listener for progress and results
     */
    @Override
    public void loginAndSetup(final String userName,
                              final String password,
                              final DateTime sessionStartTime,
                              final Location location,
                              final boolean passcodeEnabled,
                              final boolean deviceRooted,
                              final boolean loginAlreadyDone,
                              final String tag,
                              final RequestListener requestListener) {
        // After login, the private listener runs the steps in order: EULA check, setup, logo,
        // module list, modules, icons, then carrier info and language packs on builds where
        // isEncoreBased is true, then GPS settings, then only the data steps for module types
        // present, then custom lists and FINISHED. With stored modules that include timekeeping
        // and dispatching only, GET_GPS_SETTINGS chooses GET_TIMEKEEPING_STATE, which chooses
        // GET_ORDERS, which chooses GET_CUSTOM_LISTS.
        Log.debug("loginAndSetup() called");

        RequestListener stateListener = new RequestListener() {
            // Read from storage at the GPS step; later steps use it to skip module types the user
            // does not have.
            private ModuleList allModules;
            // The updated form modules reported by getModules; null when nothing needed an update,
            // in which case no language packs are requested.
            private ModuleList updatedModules;

            private int iterationCount = 0;

            @Override
            public void onRequestSuccess(Object info) {
                try {
                    // Every success callback counts, the self-call for empty carrier info
                    // included.
                    if (iterationCount++ > MAX_ITERATION_COUNT) {
                        throw new IllegalStateException(context.getResources().getString(R.string.max_iterations_error));
                    }

                    switch (loginAndSetupState) {

                        // Reached from login's success. The EULA check's request carries the
                        // access token that login has just saved.
                        case EULA_ACCEPTED_CHECK:
                            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_settings));
                            loginAndSetupState = EULA_DOWNLOAD;
                            getEulaIsAccepted(tag, this);
                            break;

                        case EULA_DOWNLOAD:
                            // The EULA check's info must be a BooleanResult. Null or any other
                            // type ends the flow with an error through the catch below.
                            if (info != null) {
                                if (info instanceof BooleanResult) {
                                    BooleanResult booleanResult = (BooleanResult) info;
                                    if (booleanResult.isResult()) {
                                        // Accepted: the step becomes GET_SETUP and, because there
                                        // is no break, execution falls into that case in this same
                                        // callback, so getSetup starts without an extra round
                                        // trip.
                                        loginAndSetupState = GET_SETUP;
                                    } else {
                                        // The EULA must be accepted before the setup continues
                                        requestListener.onRequestProgress(context.getResources().getString(R.string.progress_settings));
                                        // Not accepted: the EULA is downloaded and the flow ends
                                        // there, handing the Eula to the caller, and none of the
                                        // setup steps run.
                                        loginAndSetupState = FINISHED_EULA;
                                        getEula(tag, this);
                                        break;
                                    }
                                } else {
                                    throw new IllegalStateException("Improper response from getEulaIsAccepted()");
                                }
                            } else {
                                throw new IllegalStateException("No response from getEulaIsAccepted()");
                            }
                            // Falls through to GET_SETUP when the EULA is already accepted

                        case GET_SETUP:
                            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_settings));
                            // Each case stores the next step before it starts its request, because
                            // some methods call back synchronously, such as getCompanyLogo with no
                            // URL, and that callback must already find the next step.
                            loginAndSetupState = GET_COMPANY_LOGO;
                            getSetup(tag, this);
                            break;

                        case GET_COMPANY_LOGO:
                            loginAndSetupState = GET_MODULE_LIST;
                            // The logo step reports success even when it fails, so it never stops
                            // setup.
                            getCompanyLogo(tag, this);
                            break;

                        case GET_MODULE_LIST:
                            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_modules));
                            loginAndSetupState = GET_MODULES;
                            getModuleList(tag, this);
                            break;

                        case GET_MODULES:
                            loginAndSetupState = GET_MODULE_ICONS;
                            // getModules' success info, either the updated form modules or null,
                            // is the info the next case receives.
                            getModules(tag, this);
                            break;

                        case GET_MODULE_ICONS:
                            // A plain cast, so this step relies on getModules passing a ModuleList
                            // or null.
                            updatedModules = (ModuleList) info;
                            if (BuildConfigUtils.isEncoreBased()) {
                                // Builds where isEncoreBased is true go on to carrier info and
                                // language packs before the GPS settings; other builds go straight
                                // to the GPS settings.
                                loginAndSetupState = SEND_CARRIER_INFO;
                            } else {
                                loginAndSetupState = GET_GPS_SETTINGS;
                            }
                            getModuleIcons(tag, this);
                            break;

                        case SEND_CARRIER_INFO:
                            if (BuildConfigUtils.isEncoreBased()) {
                                loginAndSetupState = GET_LANGUAGE_PACKS;
                            } else {
                                loginAndSetupState = GET_GPS_SETTINGS;
                            }
                            String carrierInfo = dataAccess.getCarrierInfoForSend();
                            // With nothing to send, the listener calls itself with null to move to
                            // the next step, which adds one to the iteration count.
                            if (!TextUtils.isEmpty(carrierInfo)) {
                                sendCarrierInfo(carrierInfo, tag, this);
                            } else {
                                // Nothing to send
                                this.onRequestSuccess(null);
                            }
                            break;

                        case GET_LANGUAGE_PACKS: {
                            loginAndSetupState = GET_GPS_SETTINGS;

                            String selectedCulture = dataAccess.getSelectedCulture();
                            // ignoreErrors is true, so a failed pack does not stop setup.
                            // Unauthorized, forbidden or gone errors still go through errorHelper
                            // inside each pack request.
                            getLanguagePacks(selectedCulture, updatedModules, tag, this, true);
                            break;
                        }

                        case GET_GPS_SETTINGS: {
                            // The full stored list, not just the updated modules, decides which
                            // data steps follow.
                            allModules = dataAccess.getModules(false);
                            if (allModules == null) {
                                // Defensive check to avoid a NPE
                                Log.error("loginAndSetup(): allModules is null after read");
                                Analytics.INSTANCE.moduleListReadError();
                                throw new IllegalStateException("allModules is null after read");
                            }
                            // The checks run in a fixed order: timekeeping, messaging,
                            // dispatching, form routing. Each later case repeats only the checks
                            // that remain, so absent module types are skipped.
                            if (allModules.isTimekeepingModulePresent()) {
                                loginAndSetupState = GET_TIMEKEEPING_STATE;
                            } else if (allModules.isMessagingModulePresent()) {
                                loginAndSetupState = GET_USERS;
                            } else if (allModules.isDispatchingModulePresent()) {
                                loginAndSetupState = GET_ORDERS;
                            } else if (allModules.isFormRoutingModulePresent()) {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            } else {
                                loginAndSetupState = GET_CUSTOM_LISTS;
                            }

                            getGpsSettings(tag, this);
                            break;
                        }

                        case GET_TIMEKEEPING_STATE:
                            if (allModules == null) {
                                // Should never happen but we wanted to avoid a NPE
                                Log.error("loginAndSetup(): allModules is null");
                                allModules = dataAccess.getModules(false);
                            }
                            // Timekeeping comes first, so from here only messaging, dispatching
                            // and form routing remain to be checked.
                            if (allModules.isMessagingModulePresent()) {
                                loginAndSetupState = GET_USERS;
                            } else if (allModules.isDispatchingModulePresent()) {
                                loginAndSetupState = GET_ORDERS;
                            } else if (allModules.isFormRoutingModulePresent()) {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            } else {
                                loginAndSetupState = GET_CUSTOM_LISTS;
                            }
                            // Timekeeping state errors are ignored and a null state is not saved,
                            // as in getModuleAndData.
                            getTimekeepingState(tag, this, true, false);
                            break;

                        case GET_USERS:
                            loginAndSetupState = GET_GROUPS;
                            // Messaging needs users, then groups, then messages; once GET_USERS is
                            // chosen, these three always run together.
                            getUsers(tag, this);
                            break;

                        case GET_GROUPS:
                            loginAndSetupState = GET_MESSAGES;
                            getGroups(tag, this);
                            break;

                        case GET_MESSAGES:
                            if (allModules == null) {
                                // Should never happen but we wanted to avoid a NPE
                                Log.error("loginAndSetup(): allModules is null");
                                allModules = dataAccess.getModules(false);
                            }
                            if (allModules.isDispatchingModulePresent()) {
                                loginAndSetupState = GET_ORDERS;
                            } else if (allModules.isFormRoutingModulePresent()) {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            } else {
                                loginAndSetupState = GET_CUSTOM_LISTS;
                            }
                            // ignoreErrors true keeps the flow going when the messages download
                            // fails.
                            getMessages(tag, this, true);
                            break;

                        case GET_ORDERS:
                            if (allModules == null) {
                                // Should never happen but we wanted to avoid a NPE
                                Log.error("loginAndSetup(): allModules is null");
                                allModules = dataAccess.getModules(false);
                            }
                            if (allModules.isFormRoutingModulePresent()) {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            } else {
                                loginAndSetupState = GET_CUSTOM_LISTS;
                            }
                            // Order download errors are ignored, so the flow goes on to form
                            // transfers or custom lists.
                            getOrders(tag, this, true);
                            break;

                        case GET_FORM_TRANSFERS:
                            loginAndSetupState = GET_CUSTOM_LISTS;
                            // Form transfer download errors are ignored as well.
                            getActiveTransfers(tag, this, true);
                            break;

                        case GET_CUSTOM_LISTS:
                            loginAndSetupState = FINISHED;
                            // Custom lists are always the last data step, whatever modules are
                            // present, and their errors are not ignored.
                            getCustomLists(tag, this);
                            break;

                        case FINISHED_EULA:
                        case FINISHED:
                            // setupFinished is recorded only on the full path. Ending at
                            // FINISHED_EULA skips it, so setup is not marked as done while the
                            // EULA is not accepted.
                            if (loginAndSetupState == FINISHED) {
                                dataAccess.setupFinished();
                            }

                            // info is what the last request reported: the Eula for FINISHED_EULA,
                            // and null from getCustomLists for FINISHED.
                            requestListener.onRequestSuccess(info);
                            releaseWakeLock();
                            break;

                        default:
                            Log.debug("Unknown loginAndSetupState: {}", loginAndSetupState);
                            break;
                    }
                } catch (IllegalStateException e) {
                    onRequestError(new TransportError(context, e));
                    releaseWakeLock();
                }
            }

            @Override
            public void onRequestProgress(String progress) {
                requestListener.onRequestProgress(progress);
            }

            @Override
            public void onRequestError(TransportError error) {
                // Resetting to FINISHED makes isLoginAndSetupInProgress false again before the
                // caller hears the error.
                loginAndSetupState = FINISHED;

                requestListener.onRequestError(error);

                releaseWakeLock();
            }

            private void releaseWakeLock() {
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        };

        // This wake lock will be released in the listener that is called last
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        // With loginAlreadyDone false, login's success callback is the state listener, so the EULA
        // check starts as soon as the tokens are saved. A login error reaches onRequestError
        // directly, which releases the wake lock.
        if (!loginAlreadyDone) {
            loginAndSetupState = EULA_ACCEPTED_CHECK;

            requestListener.onRequestProgress(context.getResources().getString(R.string.progress_authenticating));
            login(userName, password, sessionStartTime, location, passcodeEnabled, deviceRooted, tag, stateListener);
        } else {
            // Login is skipped and processing starts with the setup
            loginAndSetupState = GET_SETUP;
            // Starting at GET_SETUP also skips the EULA check. false is only a non-null starting
            // value, which GET_SETUP ignores.
            stateListener.onRequestSuccess(false);
        }
    }

    /**
     * Reset password.
     * @param userName user name
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void resetPassword(String userName, final String tag, final RequestListener requestListener) {
        try {
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("resetPassword() called - userName: {}", userName);
            } else {
                Log.debug("resetPassword() called");
            }

            if (userName == null) {
                throw new IllegalArgumentException("userName must be specified");
            }

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // No auth header is added, so a reset works with no stored token. Uri.encode escapes
            // the name: a b becomes a%20b in the query.
            Map<String, String> headers = addCommonHeaders(NO_AUTH_HEADER);
            String url = String.format(
                    Locale.US,
                    buildUrl("/api/v1/account/resetpassword?username=%s"),
                    Uri.encode(userName));

            GsonRequest<ResetPasswordResult> gsonRequest = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    null,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    false,
                    ResetPasswordResult.class,
                    null,
                    new Response.Listener<ResetPasswordResult>() {
                        @Override
                        public void onResponse(ResetPasswordResult result, Map<String, String> headers) {
                            requestListener.onRequestSuccess(result);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("resetPassword(): {}", error.toString());

                            requestListener.onRequestError(error);
                        }
                    }
            );

            // Queued directly, so no token check is made, and errors go to the listener without
            // errorHelper.
            requestQueue.add(gsonRequest);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("resetPassword(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Sends the device's carrier information to the CAB API.
     * @param carrierInfo JSON containing device carrier information
     * @param tag tag for request
     * @param listener listener for async callbacks
     */
    @Override
    public void sendCarrierInfo(String carrierInfo, String tag, final RequestListener listener) {
        try {
            Log.debug("sendCarrierInfo() called - carrierInfo: {}", carrierInfo);

            // Only null is rejected here; an empty string would be posted as an empty body.
            if (carrierInfo == null) {
                throw new IllegalArgumentException("carrierInfo must be specified");
            }

            if (listener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // The JSON string is posted as-is as the body. The response is ignored and the
            // listener gets null.
            GsonRequest<Object> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/carrierinfo"),
                    headers,
                    carrierInfo,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object nothing, Map<String, String> headers) {
                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("sendCarrierInfo(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, listener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("sendCarrierInfo(): ", e);

            if (listener != null) {
                listener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Sets the data access object to be used by the transport.
     * @param dataAccess data access object
     */
    @Override
    public void setDataAccess(IDataAccess dataAccess) {
        // Queued callbacks read this field when they run, so they use the new object.
        this.dataAccess = dataAccess;
    }

    /**
     * Sets the EULA as accepted by this user in the server.
     * @param eulaVersionNumber EULA version number
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void setEulaAccepted(int eulaVersionNumber, final String tag, final RequestListener requestListener) {
        try {
            Log.debug("setEulaAccepted() called");

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();
            // The version number is wrapped in an EulaVersion and sent as JSON.
            EulaVersion eulaVersion = new EulaVersion();
            eulaVersion.setEULAVersion(eulaVersionNumber);
            String body = eulaVersion.toJson();

            GsonRequest<Object> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/eula/accept"),
                    headers,
                    body,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object object, Map<String, String> headers) {
                            requestListener.onRequestSuccess(object);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("setEulaAccepted(): {}", error.toString());

                            errorHelper(error, tag, requestListener);
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("setEulaAccepted(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Signs the user out.
     * @param time date and time of sign out
     * @param location user's position at time of sign out - may be null
     * @param tag tag for request
     * @param requestListener listener for error responses
     */
    @Override
    public void signOut(DateTime time, Location location, String tag, final RequestListener requestListener) {
        try {
            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // A null location sends no position in the sign-out request.
            Position pos = null;
            if (location != null) {
                pos = Position.fromLocation(location);
            }

            SignoutRequest requestObj = new SignoutRequest(time, pos);
            String body = requestObj.toJson();
            Map<String, String> headers = addCommonHeaders();

            GsonRequest<Object> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/account/signout"),
                    headers,
                    body,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    false,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> headers) {
                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("signOut(): {}", error.toString());

                            requestListener.onRequestError(error);
                        }
                    }
            );

            // Queued without the token expiry check, so the access token is sent as stored, and
            // any error goes straight to the listener.
            requestQueue.add(gsonRequest);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("signOut(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitBinaryData(final TransportItem transportItem,
                                 String tag,
                                 final RequestListener requestListener) {
        try {
            Log.debug("submitBinaryData() called - id: {} size: {} url: {}", transportItem.getId(), ((byte[]) transportItem.getData()).length, transportItem.getSendUrl());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            String contentType;
            // These headers are built from scratch, not by addCommonHeaders, so the upload carries
            // no auth, device id or user agent header.
            Map<String, String> headers = new HashMap<>();

            // Images are uploaded as JPEG. Audio is uploaded as MP4 with a download file name: an
            // item file name of note1 gives attachment; filename="note1.m4a" in both disposition
            // headers.
            if (transportItem.isImageBinaryDataType()) {
                contentType = "image/jpeg";
            } else if (transportItem.isAudioBinaryDataType()) {
                contentType = "audio/mp4";
                String filename = transportItem.getFileName() + ".m4a";
                String attachment = String.format(Locale.US, "attachment; filename=\"%s\"", filename);
                headers.put("x-ms-blob-content-disposition", attachment);
                headers.put("Content-Disposition", attachment);
            } else {
                throw new IllegalArgumentException("Unknown binary data type");
            }

            // Every upload, image or audio, sets the blob type header to BlockBlob.
            headers.put("x-ms-blob-type", "BlockBlob");

            BinaryRequest<Object> binaryRequest = new BinaryRequest<>(
                    context,
                    transportItem.getSendUrl(),
                    headers,
                    contentType,
                    (byte[]) transportItem.getData(),
                    Request.Method.PUT,
                    tag,
                    Object.class,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> headers) {
                            // State 4 is set on success and on invalid input alike, so both
                            // outcomes make the same state update.
                            dataAccess.updateTransportState(context, transportItem, 4, null, true);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitBinaryData(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportState(context, transportItem, 4, null, true);
                            }

                            requestListener.onRequestError(error);
                        }
                    }
            );

            // Queued directly to the item's send URL, with no token check, and errors are passed
            // to the listener unchanged.
            requestQueue.add(binaryRequest);

        } catch (IllegalArgumentException e) {
            Log.error("submitBinaryData(): ", e);

            // Local failures, such as an unknown binary type or a missing listener, set the same
            // state.
            dataAccess.updateTransportState(context, transportItem, 4, null, true);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitDebugData(final TransportItem transportItem,
                                 String tag,
                                 final RequestListener requestListener) {
        try {
            Log.debug("submitDebugData() called - id: {} file: {} size: {} url: {}", transportItem.getId(), transportItem.getFileName(), ((byte[]) transportItem.getData()).length, transportItem.getSendUrl());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            String contentType;
            // The content type is chosen by file name ending: trace.zip is sent as application/zip
            // and trace.txt as text/plain.
            if (transportItem.getFileName().endsWith("zip")) {
                contentType = "application/zip";
            } else {
                contentType = "text/plain";
            }

            Map<String, String> headers = new HashMap<>();
            // As with submitBinaryData, no common headers are sent; only the blob type header goes
            // with the upload.
            headers.put("x-ms-blob-type", "BlockBlob");

            BinaryRequest<Object> binaryRequest = new BinaryRequest<>(
                    context,
                    transportItem.getSendUrl(),
                    headers,
                    contentType,
                    (byte[]) transportItem.getData(),
                    Request.Method.PUT,
                    tag,
                    Object.class,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> headers) {
                            // Uses state 5 where submitBinaryData uses 4. Success, invalid input
                            // and local failure all set it.
                            dataAccess.updateTransportState(context, transportItem, 5, null, true);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitDebugData(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportState(context, transportItem, 5, null, true);
                            }

                            requestListener.onRequestError(error);
                        }
                    }
            );

            requestQueue.add(binaryRequest);

        } catch (IllegalArgumentException e) {
            Log.error("submitDebugData(): ", e);

            dataAccess.updateTransportState(context, transportItem, 5, null, true);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitEventData(final TransportItem transportItem,
                                String tag,
                                final RequestListener requestListener) {
        try {
            Log.debug("submitEventData() called - id: {}", transportItem.getId());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            // The event body is the item's data in string form, posted with the common headers.
            Map<String, String> headers = addCommonHeaders();

            GsonRequest<Object> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/events"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> headers) {
                            // Success and invalid input make the same state update. Other errors
                            // leave the item as it is and go through errorHelper.
                            dataAccess.updateTransportState(context, transportItem, 5, null, false);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitEventData(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportState(context, transportItem, 5, null, false);

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            // Local failures here only notify the listener; the item's state is left unchanged.
            Log.error("submitEventData(): ", e);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitFormData(final TransportItem transportItem, String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitFormData() called - id: {}", transportItem.getId());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<ItemSubmitResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/submit"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            // State 3 is stored with the status check URL from the response;
                            // getItemStatus later requests the item's status check URL.
                            dataAccess.updateTransportState(context, transportItem, 3, itemSubmitResponse.getStatusCheckUrl(), true);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitFormData: {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitFormData(): ", e);

            // Local failures mark the item Failed with the exception text.
            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString());

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitLocationData(final TransportItem transportItem,
                                   final String tag,
                                   final RequestListener requestListener) {
        try {
            Log.debug("submitLocationData() called - id: {}", transportItem.getId());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<Object> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/gps/submit"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> headers) {
                            // Success and invalid input both set state 5 with no status URL.
                            dataAccess.updateTransportState(context, transportItem, 5, null, false);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitLocationData(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportState(context, transportItem, 5, null, false);

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitLocationData(): ", e);

            // Local failures set the same state as success.
            dataAccess.updateTransportState(context, transportItem, 5, null, false);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitMessageData(final TransportItem transportItem, String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitMessageData() called - id: {}", transportItem.getId());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<MessageSubmitResponse[]> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/messages"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    MessageSubmitResponse[].class,
                    null,
                    new Response.Listener<MessageSubmitResponse[]>() {
                        @Override
                        public void onResponse(MessageSubmitResponse[] responses, Map<String, String> headers) {
                            // The per-message results are handed to updateMessageStatus with the
                            // item, instead of a state update.
                            dataAccess.updateMessageStatus(context, transportItem, responses);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitMessageData(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportState(context, transportItem, 5, null, false);

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    });

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitMessageData(): ", e);

            // Local failures set state 5, the same as invalid input.
            dataAccess.updateTransportState(context, transportItem, 5, null, false);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitMessageUpdateData(final TransportItem transportItem, String tag, final RequestListener requestListener) {
        try {
            String url = null;

            // The data type picks the action: 5 deletes, 6 marks as read and 7 marks as unread.
            if (transportItem.getDataType() == 5) {
                url = buildUrl("/api/v1/messages/delete");
            } else if (transportItem.getDataType() == 6) {
                url = buildUrl("/api/v1/messages/markasread");
            } else if (transportItem.getDataType() == 7) {
                url = buildUrl("/api/v1/messages/markasunread");
            }

            Log.debug("submitMessageUpdate() called - id: {} - url: {}", transportItem.getId(), url);

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            GsonRequest<Object> gsonRequest = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object obj, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, 5, null, false);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitMessageUpdate(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportState(context, transportItem, 5, null, false);

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    });

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitMessageUpdate(): ", e);

            dataAccess.updateTransportState(context, transportItem, 5, null, false);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitOrderStatusData(final TransportItem transportItem, String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitOrderStatusData() called - id: {}", transportItem.getId());
            // The request body is logged only on builds where isCabInternal is true.
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug(transportItem.getData().toString());
            }

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // Posts to orders/submit/start. The form and update variants below have the same shape
            // and post to orders/submit/form and orders/submit.
            GsonRequest<ItemSubmitResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders/submit/start"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            // State 3 is stored with the returned status check URL, as in
                            // submitFormData.
                            dataAccess.updateTransportState(context, transportItem, 3, itemSubmitResponse.getStatusCheckUrl(), true);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitOrderStatusData(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitOrderStatusData(): ", e);

            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString());

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitOrderStatusFormData(final TransportItem transportItem, String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitOrderStatusFormData() called - id: {}", transportItem.getId());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // Same flow as submitOrderStatusData, posted to the form submit endpoint.
            GsonRequest<ItemSubmitResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders/submit/form"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, 3, itemSubmitResponse.getStatusCheckUrl(), true);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitOrderStatusFormData(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitOrderStatusFormData(): ", e);

            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString());

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void submitOrderUpdateData(final TransportItem transportItem, String tag, final RequestListener requestListener) {
        try {
            Log.debug("submitOrderUpdateData() called - id: {}", transportItem.getId());
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug(transportItem.getData().toString());
            }

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            // Same flow as submitOrderStatusData, posted to the plain orders submit endpoint.
            GsonRequest<ItemSubmitResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders/submit"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            dataAccess.updateTransportState(context, transportItem, 3, itemSubmitResponse.getStatusCheckUrl(), true);

                            requestListener.onRequestSuccess(null); // Uses callback
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitOrderUpdateData(): {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitOrderUpdateData(): ", e);

            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString());

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Submits the timekeeping data to the server.
     * @param transportItem timekeeping data
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    @Override
    public void submitTimekeepingData(final TransportItem transportItem,
                                      final String tag,
                                      final RequestListener requestListener) {
        try {
            Log.debug("submitTimekeepingData() called - id: {}", transportItem.getId());

            if (requestListener == null) {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = addCommonHeaders();

            String url = null;
            // The data type picks the endpoint: 3 posts to submit, 17 to submit/start and 20 to
            // submit/end.
            if (transportItem.getDataType() == 3) {
                url = buildUrl("/api/v1/timekeeping/submit");
            } else if (transportItem.getDataType() == 17) {
                url = buildUrl("/api/v1/timekeeping/submit/start");
            } else if (transportItem.getDataType() == 20) {
                url = buildUrl("/api/v1/timekeeping/submit/end");
            }

            GsonRequest<ItemSubmitResponse> gsonRequest = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>() {
                        @Override
                        public void onResponse(ItemSubmitResponse itemSubmitResponse, Map<String, String> headers) {
                            // State 3 is stored with the returned status check URL, which
                            // getItemStatus uses later.
                            dataAccess.updateTransportState(context, transportItem, 3, itemSubmitResponse.getStatusCheckUrl(), true);

                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitTimekeepingData: {}", error.toString());

                            if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("submitTimekeepingData(): ", e);

            dataAccess.updateTransportStatus(context, transportItem, "Failed", e.toString());

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    @Override
    public void updatePushReg(final PushRegItem pushRegItem, String tag, final RequestListener requestListener) {
        try {
            Log.debug("updatePushReg() called - id: {} userId: {} regId: {}", pushRegItem.getId(), pushRegItem.getUserId(), pushRegItem.getRegId());

            if (requestListener == null) {
                throw new IllegalArgumentException("Listener must be specified");
            }

            // A PUT of the item's request JSON to D/api/v1/push/<regId>.
            String url = String.format(Locale.US, buildUrl("/api/v1/push/%s"), pushRegItem.getRegId());
            Map<String, String> headers = addCommonHeaders();

            GsonRequest<Object> gsonRequest = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    pushRegItem.getRequest().toJson(),
                    Request.Method.PUT,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object data, Map<String, String> headers) {
                            // setPushRegDone is called only after the server accepts the update.
                            dataAccess.setPushRegDone(pushRegItem);

                            requestListener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("updatePushReg(): {}", error.toString());

                            // An expired registration is marked expired locally and, unlike other
                            // errors, reported as success.
                            if (error.isPushRegExpired()) {
                                // The push registration ID is expired
                                dataAccess.expirePushRegId(pushRegItem);

                                // Not an error to the UI (no error notifications)
                                requestListener.onRequestSuccess(null);
                            } else if (error.isInvalidInputError()) {
                                // This item will not succeed if attempted again - delete it from the queue.
                                dataAccess.deletePushReg(pushRegItem);

                                requestListener.onRequestError(error);
                            } else {
                                errorHelper(error, tag, requestListener);
                            }
                        }
                    }
            );

            submitRequest(gsonRequest, null, tag, requestListener, false);

        } catch (IllegalArgumentException | IOException e) {
            Log.error("updatePushReg(): ", e);

            // Local failures delete the registration record so it is not attempted again.
            dataAccess.deletePushReg(pushRegItem);

            if (requestListener != null) {
                requestListener.onRequestError(new TransportError(context, e));
            }
        }
    }

    /**
     * Refreshes the access token if required and then queues the specified request.
     * There is the option of a list so that parallel downloads can be done after one refresh
     * step. If the request is present, it is always added to the queue after the refresh check is
     * performed.
     * @param request request that will be queued (not a list)
     * @param requests list of requests that will be queued (not a request)
     * @param tag request tag
     * @param requestListener request listener for error callbacks (not success)
     * @param withoutAuth true if no token refresh is done
     */
    private void submitRequest(final Request<?> request,
                               final List<Request<?>> requests,
                               final String tag,
                               final RequestListener requestListener,
                               boolean withoutAuth) throws IOException {

        // Compares the current UTC time with the stored expiry minus 60 seconds. If the expiry is
        // 30 seconds away, now is already past that offset, so a refresh runs and the log reports
        // 30 seconds.
        DateTime now = DateTime.now(DateTimeZone.UTC);
        DateTime accessTokenExpires = dataAccess.getAccessTokenExpires();
        DateTime accessTokenExpiresOffset = accessTokenExpires.minusSeconds(60);

        // An expiry year before 2015 also forces a refresh, whatever the time comparison says.
        int year = accessTokenExpires.year().get();
        // withoutAuth skips the check entirely, so requests without an auth header never wait for
        // a refresh.
        if (!withoutAuth && (year < 2015 || now.isAfter(accessTokenExpiresOffset))) {
            // Refresh access token
            long diffMillis = accessTokenExpires.getMillis() - now.getMillis();
            long diffSecs = diffMillis / 1000;

            Log.debug("Access token will expire in {} seconds - forcing refresh now", diffSecs);

            // The refresh uses the stored refresh token and session id. Only the new access token
            // and its lifetime are saved; the refresh token is kept as it is.
            String currentRefreshToken = dataAccess.getRefreshToken();
            long currentSessionId = dataAccess.getSessionId();
            AuthenticationRequest authenticationRequest = new AuthenticationRequest(currentRefreshToken, currentSessionId);
            String body = authenticationRequest.toString();

            Map<String, String> headers = addCommonHeaders(true); // Do not add auth header
            // The security headers are rebuilt from the current device state at refresh time; each
            // check's result compared with 1 becomes one of the two flags.
            HeaderUtils.addSecurityHeaders(SecurityManager.checkPasscodeEnabled(context) == 1, SecurityManager.checkDeviceRooted(context) == 1, headers);

            AuthenticationErrorHandler authenticationErrorHandler = new AuthenticationErrorHandler();

            // The refresh reuses the caller's tag, so cancelAll with that tag also cancels a
            // pending refresh.
            GsonRequest<AuthenticationResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/token"),
                    headers,
                    body,
                    Request.Method.POST,
                    "x-www-form-urlencoded",
                    tag,
                    false,
                    true,
                    true,
                    AuthenticationResponse.class,
                    authenticationErrorHandler,
                    new Response.Listener<AuthenticationResponse>() {
                        @Override
                        public void onResponse(AuthenticationResponse authenticationResponse, Map<String, String> headers) {
                            try {
                                dataAccess.saveAccessToken(authenticationResponse.getAccess_token(), authenticationResponse.getExpires_in());

                                if (request != null) {
                                    // The original request was built with the old token. The new
                                    // token is written into its header map, and the request is
                                    // reset before it is queued.
                                    HeaderUtils.addAuthHeader(authenticationResponse.getAccess_token(), request.getHeaders());
                                    request.reset();
                                    Log.debug("Queing original request: {}", request.getUrl());
                                    requestQueue.add(request);
                                } else if (requests != null) {
                                    // Every request of a parallel batch gets the new token, so one
                                    // refresh serves the whole batch.
                                    for (Request<?> r : requests) {
                                        HeaderUtils.addAuthHeader(authenticationResponse.getAccess_token(), r.getHeaders());
                                        r.reset();
                                        Log.debug("Queing original requests: {}", r.getUrl());
                                        requestQueue.add(r);
                                    }
                                } else {
                                    Log.debug("No request(s) to queue");
                                }
                            } catch (AuthFailureError e) {
                                Log.error("submitRequest(): ", e);

                                // AuthFailureError is Volley's checked exception from getHeaders.
                                // It goes to the error listener, which for a batch is the parallel
                                // listener.
                                requestListener.onRequestError(new TransportError(context, e));
                            }
                        }
                    },
                    new Response.Listener<TransportError>() {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers) {
                            Log.error("submitRequest(): {}", error.toString());

                            // A failed refresh means nothing is queued: the listener gets the
                            // refresh error, and the original requests never run.
                            requestListener.onRequestError(error);
                        }
                    }
            );

            requestQueue.add(gsonRequest);
        } else {
            // The token is still valid, or no auth is wanted, so the requests are queued at once.
            // A single request takes priority over the list.
            if (request != null) {
                requestQueue.add(request);
            } else if (requests != null) {
                for (Request<?> r : requests) {
                    requestQueue.add(r);
                }
            }
        }
    }

    /**
     * Common error handling for common network errors.
     * A token refresh request is added to the queue if the access token was denied and the
     * failed request is queued again after the refresh.  Other errors are passed to the listener.
     * @param error transport error
     * @param tag tag for request
     * @param requestListener listener for success and failure
     */
    private void errorHelper(final TransportError error, final String tag, final RequestListener requestListener) {
        try {
            // Only an access-token-denied error leads to a refresh; every other error goes
            // straight to the listener.
            if (error.isAccessTokenDeniedError()) {
                Log.debug("Access token denied - requesting new access token");

                String currentRefreshToken = dataAccess.getRefreshToken();
                long currentSessionId = dataAccess.getSessionId();
                AuthenticationRequest authenticationRequest = new AuthenticationRequest(currentRefreshToken, currentSessionId);
                String body = authenticationRequest.toString();

                // The refresh request itself carries no auth header but does send fresh security
                // headers, as in submitRequest.
                Map<String, String> headers = addCommonHeaders(true); // Do not add auth header
                HeaderUtils.addSecurityHeaders(SecurityManager.checkPasscodeEnabled(context) == 1, SecurityManager.checkDeviceRooted(context) == 1, headers);

                AuthenticationErrorHandler authenticationErrorHandler = new AuthenticationErrorHandler();

                GsonRequest<AuthenticationResponse> gsonRequest = new GsonRequest<>(
                        context,
                        buildUrl("/api/v1/token"),
                        headers,
                        body,
                        Request.Method.POST,
                        "x-www-form-urlencoded",
                        tag,
                        false,
                        true,
                        true,
                        AuthenticationResponse.class,
                        authenticationErrorHandler,
                        new Response.Listener<AuthenticationResponse>() {
                            @Override
                            public void onResponse(AuthenticationResponse authenticationResponse, Map<String, String> headers) {
                                try {
                                    dataAccess.saveAccessToken(authenticationResponse.getAccess_token(), authenticationResponse.getExpires_in());

                                    // The failed request comes with the error. It is retried with
                                    // its own listeners, so its success, or a further error,
                                    // reaches the original callbacks.
                                    final Request<?> request = error.getRequest();

                                    HeaderUtils.addAuthHeader(authenticationResponse.getAccess_token(), request.getHeaders());
                                    Log.debug("Reset request");
                                    request.reset();

                                    Log.debug("Queing request again: {}", request.getUrl());
                                    // The retried request goes onto the queue directly, without
                                    // another expiry check.
                                    requestQueue.add(request);
                                } catch (AuthFailureError e) {
                                    Log.error("errorHelper(): ", e);

                                    requestListener.onRequestError(new TransportError(context, e));
                                }
                            }
                        },
                        new Response.Listener<TransportError>() {
                            @Override
                            public void onResponse(TransportError error, Map<String, String> headers) {
                                Log.error("errorHelper(): {}", error.toString());

                                // A failed refresh ends the retry here: the listener gets the
                                // refresh's error in place of the original one.
                                requestListener.onRequestError(error);
                            }
                        });

                requestQueue.add(gsonRequest);

            } else {
                // Every error that is not a denied access token, invalid input included, is
                // reported unchanged.
                requestListener.onRequestError(error);
            }

        } catch (IllegalArgumentException | IOException e) {
            Log.error("errorHelper(): ", e);

            requestListener.onRequestError(new TransportError(context, e));
        }
    }

    /**
     * Builds, but does not queue, a GET for one custom list definition. The definition is saved
     * under its company module id and reported to the given listener, which in getCustomLists is
     * the batch's parallel listener.
     */
    private Request<CustomList> getCustomListRequest(long customListId,
                                                     String tag,
                                                     RequestListener requestListener) throws IOException {
        Log.debug("getCustomListRequest() called - Id: {}", customListId);

        if (requestListener == null) {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = addCommonHeaders();
        // With id 7 the URL is D/api/v1/custom-lists/definitions/7.
        String url = String.format(Locale.US, buildUrl("/api/v1/custom-lists/definitions/%d"), customListId);

        return new GsonRequest<>(
                context,
                url,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                CustomList.class,
                null,
                (customList, responseHeaders) -> {
                    // The saved definition is also passed as the success info, although the batch
                    // caller ignores per-request info.
                    dataAccess.saveCustomList(customList.getCompanyModuleId(), customList);
                    requestListener.onRequestSuccess(customList);
                },
                (error, responseHeaders) -> {
                    Log.error("getCustomListDefinition(): {}", error.toString());

                    if (error.isCustomListDefinitionNotExistError()) {
                        // A missing definition is not an error for get custom lists
                        requestListener.onRequestSuccess(null);
                    } else {
                        errorHelper(error, tag, requestListener);
                    }
                }
        );
    }

    /**
     * Builds an unqueued GET for one active form module by company module id. The response is
     * saved with saveFormModule, and errors go through errorHelper.
     */
    private Request<?> getFormModuleRequest(final long companyModuleId, final String tag, final RequestListener requestListener) throws IOException {
        Log.debug("getFormModuleRequest() called - companyModuleId: {}", companyModuleId);

        if (requestListener == null) {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = addCommonHeaders();
        // With company module id 42 the URL is D/api/v1/form/active/id/42.
        String url = String.format(Locale.US, buildUrl("/api/v1/form/active/id/%d"), companyModuleId);

        return new GsonRequest<>(
                context,
                url,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                FormModule.class,
                null,
                new Response.Listener<FormModule>() {
                    @Override
                    public void onResponse(FormModule formModule, Map<String, String> headers) {
                        dataAccess.saveFormModule(context, formModule);

                        requestListener.onRequestSuccess(null); // Uses callback
                    }
                },
                new Response.Listener<TransportError>() {
                    @Override
                    public void onResponse(TransportError error, Map<String, String> headers) {
                        Log.error("getFormModuleRequest(): {}", error.toString());

                        errorHelper(error, tag, requestListener);
                    }
                }
        );
    }

    /**
     * Builds an unqueued GET for one module's pack in one culture. The pack is saved under company
     * module id, culture and module version.
     */
    private Request<?> getLanguagePackRequest(final long companyModuleId,
                                                    final String culture,
                                                    final String version,
                                                    final String tag,
                                                    final RequestListener requestListener) throws IOException {
        Log.debug("getLanguagePackRequest() called");

        if (requestListener == null) {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = addCommonHeaders();
        // With id 42 and culture es-MX the URL is D/api/v1/forms/langpack/42/es-MX.
        String url = String.format(Locale.US, buildUrl("/api/v1/forms/langpack/%d/%s"), companyModuleId, culture);

        return new GsonRequest<>(
                context,
                url,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                LanguagePackData.class,
                null,
                new Response.Listener<LanguagePackData>() {
                    @Override
                    public void onResponse(LanguagePackData languagePackData, Map<String, String> headers) {
                        dataAccess.saveLanguagePackData(companyModuleId, culture, version, languagePackData);

                        requestListener.onRequestSuccess(null); // Uses callback
                    }
                },
                new Response.Listener<TransportError>() {
                    @Override
                    public void onResponse(TransportError error, Map<String, String> headers) {
                        Log.error("getLanguagePackRequest(): {}", error.toString());

                        if (error.isUnauthroizedOrForbiddenOrGone()) {
                            errorHelper(error, tag, requestListener);
                        } else if (error.isLanguagePackNotFoundError()) {
                            // A missing language pack is not an error
                            requestListener.onRequestSuccess(null);
                        } else {
                            // Other failures reset the stored modules modified time to 0 and
                            // report an error. Whether that error stops the batch is decided by
                            // ignoreErrors in doParallelDownload.
                            dataAccess.setModulesModifiedTime(0L);

                            // Do not continue if at least one language pack cannot be downloaded
                            requestListener.onRequestError(error);
                        }
                    }
                }
        );
    }

    /**
     * Builds an unqueued GET for one module's icon, with no headers, sized for the screen density,
     * or returns null when the module has no URL for that size.
     */
    private Request<Bitmap> getModuleIconRequest(final Module dbModule,
                                                    final String tag,
                                                    final RequestListener requestListener) {
        String url;
        // The icon size follows screen density: 1.5 and above uses the large icon, 1.0 up to 1.5
        // the medium one, and below 1.0 the small one. A density of 2.625 takes the large URL;
        // 0.75 takes the small one.
        float density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            url = dbModule.getLargeIconUrl();
        } else if (density >= 3.0) {
            url = dbModule.getLargeIconUrl();
        } else if (density >= 2.0) {
            url = dbModule.getLargeIconUrl();
        } else if (density >= 1.5) {
            url = dbModule.getLargeIconUrl();
        } else if (density >= 1.0) {
            url = dbModule.getMediumIconUrl();
        } else {
            url = dbModule.getSmallIconUrl();
        }

        Log.debug("getModuleIconRequest() called - companyModuleId: {} url: {}", dbModule.getCompanyModuleId(), url);

        if (requestListener == null) {
            throw new IllegalArgumentException("listener must be specified");
        }

        // A missing URL returns null instead of a request, and getModuleIcons leaves null out of
        // the batch.
        if (Utilities.isNullOrEmpty(url)) {
            Log.error("Module icon url is not present - skipping icon request");
            return null;
        }

        // No need for headers in this case
        return new BinaryRequest<>(
                context,
                url,
                null,
                null,
                null,
                Request.Method.GET,
                tag,
                Bitmap.class,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap, Map<String, String> headers) {
                        try {
                            // A save failure becomes an error on the batch listener;
                            // getModuleIcons ignores errors, so it does not end the batch early.
                            dataAccess.saveModuleIcon(bitmap, dbModule.getCompanyModuleId());

                            requestListener.onRequestSuccess(null); // Uses callback
                        } catch (IOException e) {
                            Log.error("getModuleIconRequest(): ", e);

                            requestListener.onRequestError(new TransportError(context, e));
                        }
                    }
                },
                new Response.Listener<TransportError>() {
                    @Override
                    public void onResponse(TransportError error, Map<String, String> headers) {
                        Log.error("getModuleIconRequest(): {}", error.toString());

                        // Icon download errors go to the listener unchanged; there is no
                        // errorHelper because the request carries no token.
                        requestListener.onRequestError(error);
                    }
                }
        );
    }

    /**
     * Builds an unqueued GET for one timekeeping module, saved with saveTimekeepingModule; errors
     * go through errorHelper.
     */
    private Request<?> getTimekeepingModuleRequest(final long companyModuleId,
                                                   final String tag,
                                                   final RequestListener requestListener) throws IOException {
        Log.debug("getTimekeepingModuleRequest() called - companyModuleId: {}", companyModuleId);

        if (requestListener == null) {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = addCommonHeaders();
        // With company module id 42 the URL is D/api/v1/timekeeping/id/42.
        String url = String.format(Locale.US, buildUrl("/api/v1/timekeeping/id/%d"), companyModuleId);

        return new GsonRequest<>(
                context,
                url,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                TimekeepingModule.class,
                null,
                new Response.Listener<TimekeepingModule>() {
                    @Override
                    public void onResponse(TimekeepingModule timekeepingModule, Map<String, String> headers) {
                        dataAccess.saveTimekeepingModule(timekeepingModule);

                        requestListener.onRequestSuccess(null); // Uses callback
                    }
                },
                new Response.Listener<TransportError>() {
                    @Override
                    public void onResponse(TransportError error, Map<String, String> headers) {
                        Log.error("getTimekeepingModuleRequest(): {}", error.toString());

                        errorHelper(error, tag, requestListener);
                    }
                }
        );
    }

    /**
     * Shorthand for the common headers with the auth header included.
     */
    private Map<String, String> addCommonHeaders() {
        return addCommonHeaders(false);
    }

    /**
     * Builds a new header map on each call, so requests never share one; refreshes can then change
     * one request's auth header without touching another.
     */
    private Map<String, String> addCommonHeaders(boolean withoutAuth) {
        Map<String, String> headers = new HashMap<>();

        if (!withoutAuth) {
            // The stored access token is read at build time, so a request waiting for a refresh is
            // updated later by submitRequest or errorHelper.
            String accessToken = dataAccess.getAccessToken();
            HeaderUtils.addAuthHeader(accessToken, headers);
        }

        // Device id, user agent and API minor version 1 are added to every request built here,
        // with or without auth.
        String deviceId = dataAccess.getDeviceId(context);
        HeaderUtils.addDeviceIdHeader(deviceId, headers);

        HeaderUtils.addUserAgentHeader(context, headers);
        HeaderUtils.addApiMinorVersionHeader("1", headers);

        return headers;
    }

    /**
     * Joins the selected domain and an API path: domain D with /api/v1/setup gives D/api/v1/setup.
     */
    private String buildUrl(String path) {
        String domain = dataAccess.getSelectedCabApiDomain(context);

        // httpstat domains are used as the full URL
        if (domain.contains("httpstat")) {
            // For domains containing this text the domain is the whole URL and the path is
            // dropped, so every endpoint goes to the same address. Patterns such as push/%s then
            // have no placeholder, and String.format ignores the extra arguments.
            return domain;
        }

        // The domain is read on each call, so changing the selected domain affects only requests
        // built afterwards.
        return domain + path;
    }

}
