/*
 * Works through queued transport items one at a time until none remain, a call fails or the job
 * stops, and returns nextSchedule to the job framework. Each item fetched in the states of
 * nextTransportStates is sent through a cabApiClient method chosen by its data type, passing this
 * as the callback, and the thread waits on syncObj until state leaves SENDING. Only when no such
 * item is found does it take items in the states of nextTransportStatusCheckStates for status
 * checks, spaced out per entity by okToPerformStatusCheck. The time and entity of the last status
 * check are read from extras at the start of run and saved back at the end, so the spacing carries
 * across runs. The whole run is serialized on a static lock and holds the transport wake lock.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportJobWork extends BaseJobWork {

    private static final String JOB_SCHEME_TAG = "job";
    public static final Logger Log = LoggerFactory.getLogger(TransportJobWork.class);

    public static final String TAG = "transport_job_work";
    /**
     * Static, so it is shared by every instance: two TransportJobWork objects, even with different
     * jobSchemeTag values, never run their loops at the same time in one process.
     */
    private static Object workSyncObj = new Object();

    /**
     * State values passed to getNextTransport when looking for items to send.
     */
    private final static int[] nextTransportStates = new int[] { 2, 1 };
    /**
     * State values passed to getNextTransport when looking for items that need a status check;
     * these are looked at only when no item is left to send.
     */
    private final static int[] nextTransportStatusCheckStates = new int[] { 3 };
    private final static String LAST_STATUS_CHECK_AT = "last_status_check_at";
    private final static String LAST_STATUS_CHECK_ENTITY_ID = "last_status_check_entity_id";
    /**
     * Minimum gap between two status checks for the same entity; it is also the nextSchedule
     * returned when a check has to wait.
     */
    private final static int STATUS_CHECK_DELAY_MS = 10000;
    /**
     * Passed to isStatusCheckTimedOut; items that report a timeout are marked Failed instead of
     * being checked again.
     */
    private final static int STATUS_CHECK_DURATION_MS = 11000;

    private long lastStatusCheckAt;
    private long lastStatusCheckEntityId;

    private String jobSchemeTag = JOB_SCHEME_TAG;

    public TransportJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TransportJobWork.TAG, Log, dataAccess, cabApiClient);
        // Only this constructor sets ignoreInvalidInputErrors; the tagged constructor leaves it at
        // whatever the base class sets.
        ignoreInvalidInputErrors = true;
    }

    public TransportJobWork(String jobSchemeTag, IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TransportJobWork.TAG, Log, dataAccess, cabApiClient);
        this.jobSchemeTag = jobSchemeTag;
    }

    /**
     * Decide if it's ok to perform a status check for a new or existing case
     * ID. A delay is imposed between two status calls. If entityId is different
     * to the last status check case ID, allow status check. This avoids having
     * to wait.
     *
     * @param entityId
     * @return The timestamp of the attempt (current time). Return -1 if can't
     *         perform check yet.
     */
    private long okToPerformStatusCheck(long entityId) {
        // Returns now when a check may go ahead, else -1. Example with the last check at 1000 for
        // entity 5: a call for entity 7 returns now at once; a call for entity 5 at 8000 gives an
        // elapsed time of 7000, under 10000, so it returns -1; at 12000 the elapsed time is 11000,
        // so it returns 12000.
        long now = System.currentTimeMillis();
        long checkAt = now;
        if (entityId != lastStatusCheckEntityId) {
            // Have new case ID, most recent check wasn't for the same case ID,
            // allow status check
        } else {
            checkAt = -1;
            Log.debug("Last status check entity ID is the same {} - enforcing age", entityId);
        }
        if (checkAt == -1) {
            long elapsed = now - lastStatusCheckAt;
            // If the clock goes backwards the elapsed time would be negative and would block
            // checks on this entity until the clock caught up, so it is treated as a full delay
            // instead.
            if (elapsed < 0) {
                // Time has gone backwards. Prevent lock out until the next
                // check is ready.
                elapsed = STATUS_CHECK_DELAY_MS;
            }
            // A lastStatusCheckAt of -1 is the default read from extras when no check has been
            // recorded.
            if (lastStatusCheckAt == -1 || elapsed >= STATUS_CHECK_DELAY_MS) {
                // Have not performed status check yet, or age of last status
                // check time exceed restriction, allow status check
                checkAt = now; // Assign current time
            } else {
                checkAt = -1;
                Log.debug("Waiting for last status check age to reach {}", STATUS_CHECK_DELAY_MS);
            }
        }
        return checkAt;
    }

    @Override
    public long run(Context context, BaseJob job) {

        synchronized (workSyncObj) {

            WakeLocks.acquireTransportThreadWakeLock(context);
            try {

                Log.debug("Start {} - {}", TAG, jobSchemeTag);
                // Reset on every run so that a delay set by an earlier run does not carry over;
                // only the status-check wait below and the error paths change it.
                nextSchedule = 0;

                // Retrieve status check timestamps from work manager job
                lastStatusCheckAt = extras.getLong(LAST_STATUS_CHECK_AT, -1);
                // These extras are written back at the end of run, so the delay rule also holds
                // across separate job runs.
                lastStatusCheckEntityId = extras.getLong(LAST_STATUS_CHECK_ENTITY_ID, -1);

                try {
                    // Each pass handles at most one item and then asks okToDoJobWork again, so the
                    // loop can stop between items.
                    while (okToDoJobWork(true)) {

                        Log.debug("Checking for work");
                        TransportItem transportItem = dataAccess.getNextTransport(context, nextTransportStates, 0);

                        if (transportItem != null) {

                            Log.debug("Found - id:{} name:{} state:{}", transportItem.getId(), transportItem.getName(), transportItem.getState());

                            // Set before the client call so that a callback which finishes during
                            // the call can move state away from SENDING before the wait below
                            // checks it.
                            state = StateEnum.SENDING;
                            if (transportItem.getDataType() == 0) {
                                cabApiClient.submitFormData(transportItem, TAG, this);
                            } else if (transportItem.isBinaryUrlDataType()) {
                                cabApiClient.getBinaryUrls(transportItem, TAG, this);
                            } else if (transportItem.isBinaryDataType()) {
                                if (transportItem.isSendUrlExpired()) {
                                    DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
                                    Log.debug("Binary URL expired - id: {} entity Id: {} URL expires: {} URL: {}", transportItem.getId(), transportItem.getEntityId(), fmt.print(transportItem.getSendUrlExpiration().getMillis()), transportItem.getSendUrl());
                                    dataAccess.refreshTransportBinUrls(transportItem);
                                    // The item is not sent on this pass; after
                                    // refreshTransportBinUrls, the loop asks for the next item
                                    // again.
                                    continue;
                                }
                                cabApiClient.submitBinaryData(transportItem, TAG, this);
                            } else if (transportItem.isTimekeepingDataType()) {
                                cabApiClient.submitTimekeepingData(transportItem, TAG, this);
                            } else if (transportItem.getDataType() == 4) {
                                cabApiClient.submitMessageData(transportItem, TAG, this);
                            } else if (transportItem.isMessageUpdateDataType()) {
                                cabApiClient.submitMessageUpdateData(transportItem, TAG, this);
                            } else if (transportItem.getDataType() == 9) {
                                cabApiClient.getDebugUrl(transportItem, TAG, this);
                            } else if (transportItem.getDataType() == 8) {
                                if (transportItem.isSendUrlExpired()) {
                                    DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
                                    Log.debug("Debug URL expired - id: {} debug req id: {} file name {} URL expires: {} URL: {}", transportItem.getId(), transportItem.getEntityId(), transportItem.getFileName(), fmt.print(transportItem.getSendUrlExpiration().getMillis()), transportItem.getSendUrl());
                                    dataAccess.refreshTransportDebugUrl(transportItem);
                                    continue;
                                }
                                cabApiClient.submitDebugData(transportItem, TAG, this);
                            } else if (transportItem.getDataType() == 10) {
                                cabApiClient.submitLocationData(transportItem, TAG, this);
                            } else if (transportItem.getDataType() == 11) {
                                cabApiClient.submitEventData(transportItem, TAG, this);
                            } else if (transportItem.getDataType() == 12) {
                                cabApiClient.submitOrderUpdateData(transportItem, TAG, this);
                            } else if (transportItem.getDataType() == 23) {
                                cabApiClient.submitOrderStatusData(transportItem, TAG, this);
                            } else if (transportItem.getDataType() == 24) {
                                cabApiClient.submitOrderStatusFormData(transportItem, TAG, this);
                            } else {
                                // Caught below, where it ends the run with nextSchedule set to -1.
                                throw new IllegalArgumentException("Unknown transport item data type");
                            }

                            // The while loop waits again after any wakeup that leaves state at
                            // SENDING. Only the callback changing state and notifying syncObj lets
                            // this thread go on.
                            if (state == StateEnum.SENDING) {
                                // Wait for the HTTP response
                                synchronized (syncObj) {
                                    while (state == StateEnum.SENDING) {
                                        syncObj.wait();
                                    }
                                }
                            }

                            // One failed request ends the whole run; the code after the loop
                            // decides what nextSchedule to return.
                            if (state == StateEnum.ERROR) {
                                break;
                            }

                        } else {

                            // Check for status check
                            TransportItem statusCheckItem = dataAccess.getNextTransport(context, nextTransportStatusCheckStates, 0);
                            if (statusCheckItem != null) {

                                Log.debug("Found status check - id: {} name: {} count:{}", statusCheckItem.getId(), statusCheckItem.getName(), statusCheckItem.getStateCount());

                                // A timed-out item is marked Failed and the loop goes on, so the
                                // next pass fetches a different item or ends.
                                if (statusCheckItem.isStatusCheckTimedOut(STATUS_CHECK_DURATION_MS)) {
                                    // Status check has timed out
                                    String errorText = String.format(Locale.US, "Status check timeout after %d attempts (id=%d)", statusCheckItem.getStateCount(), statusCheckItem.getId());
                                    Log.error(errorText);
                                    dataAccess.updateTransportStatus(context, statusCheckItem, "Failed", errorText);
                                    Analytics.INSTANCE.submissionStatusCheckTimeout();
                                } else {
                                    long checkAt = okToPerformStatusCheck(statusCheckItem.getEntityId());
                                    if (checkAt == -1) {
                                        // Can't do a status check yet. Schedule it to recur after the status check delay.
                                        nextSchedule = TransportJobWork.STATUS_CHECK_DELAY_MS;
                                        break;
                                    } else {
                                        // Job has not yet timed out, perform status check
                                        lastStatusCheckAt = checkAt;
                                        lastStatusCheckEntityId = statusCheckItem.getEntityId();
                                        state = StateEnum.SENDING;
                                        cabApiClient.getItemStatus(statusCheckItem, TAG, this);

                                        if (state == StateEnum.SENDING) {
                                            // Wait for the HTTP response
                                            synchronized (syncObj) {
                                                while (state == StateEnum.SENDING) {
                                                    syncObj.wait();
                                                }
                                            }
                                        }

                                        if (state == StateEnum.ERROR) {
                                            break;
                                        }
                                    }
                                }

                            } else {
                                // No more items to process
                                break;
                            }
                        }
                    }
                } catch (IllegalArgumentException | InterruptedException e) {
                    Log.error("Exception in run()", e);
                    // Thrown for an unknown data type or when the wait is interrupted.
                    nextSchedule = -1;
                }

                // A cancelled job takes precedence over an error: it returns 0 and cancels the
                // pending Volley requests tagged with TAG.
                if (job != null && job.isCancelled()) {
                    Log.debug("Job is cancelled");
                    nextSchedule = 0;
                    TransportManager.getInstance().cancelRequest(TAG);
                } else if (state == StateEnum.ERROR) {
                    Log.debug("Job has failed");
                    // When a login error is recorded, nextSchedule keeps the value it had when the
                    // loop ended.
                    if (dataAccess.getLoginError() == null) {
                        nextSchedule = -1;
                    }
                }

                Log.debug("Finished {} - {} - next schedule: {}", TAG, jobSchemeTag, nextSchedule);
                // Saved even after errors or cancellation, so the next run keeps the same spacing
                // between status checks.
                extras.putLong(LAST_STATUS_CHECK_AT, lastStatusCheckAt);
                extras.putLong(LAST_STATUS_CHECK_ENTITY_ID, lastStatusCheckEntityId);
                saveExtras();

            } finally {
                // Released in finally so that any exception, including ones not caught above,
                // still frees the wake lock.
                WakeLocks.releaseTransportThreadWakeLock(context);
            }

            return nextSchedule;
        }
    }
}
