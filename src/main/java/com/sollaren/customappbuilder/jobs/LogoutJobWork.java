/*
 * Drives a logout to completion over repeated job runs. Each run waits until push is unregistered,
 * the transport queue is empty and a location is known, or until two minutes have passed since the
 * first run. It then sends a sign-out request, blocks until a callback answers, and clears local
 * data. Until then it returns a 10-second delay, so BaseJob queues another run. The start time is
 * kept in JobMgr's in-memory extras, so it carries across runs but not across a process restart.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutJobWork extends BaseJobWork {

    public static final String TAG = "logout_job_work";
    private static final Logger Log = LoggerFactory.getLogger(LogoutJobWork.class);
    private static final String LOGOUT_START_TIME = "logout_start_time";
    /**
     * 120000 ms. With 10000 ms between checks, about twelve runs happen before the timeout forces
     * the sign-out.
     */
    private static final int LOGOUT_TIMEOUT_MS = (int)TimeUnit.MINUTES.toMillis(2);
    private static final int LOGOUT_CHECK_INTERVAL_MS = 10000;

    public LogoutJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    private void finishLogout() {
        Log.debug("finishLogout(): Enter");

        // Runs after the sign-out attempt whether or not it succeeded, and also when a login error
        // aborts the logout.
        DataAccess.getInstance().finishLogout();

        // Send the event to the system
        Broadcast.send("com.sollaren.customappbuilder.broadcast.LOGGED_OUT");
    }

    private void sendSignoutRequest(Location lastLocation) {
        Log.debug("sendSignoutRequest(): Enter");

        // SENDING must be set before the request goes out. If a callback arrives before the wait
        // begins, state has already moved past SENDING and the loop below does not wait.
        state = StateEnum.SENDING;
        transportError = null;

        TransportManager.getInstance()
                .getCabApiClient()
                .signOut(DateTime.now(), lastLocation, TAG, this);

        synchronized (syncObj) {
            try {
                // Returns once onRequestSuccess or onRequestError has moved state off SENDING. An
                // interrupt leaves state SENDING, which run logs as a send error.
                while (state == StateEnum.SENDING) {
                    syncObj.wait();
                }
            } catch (InterruptedException e) {
                Log.error("sendSignoutRequest(): ", e);
            }
        }
    }

    @Override
    public long run(Context context, BaseJob baseJob) {

        // Held for the whole run, including the blocking sign-out, and released in the finally
        // block even if a step throws.
        WakeLocks.acquireTransportThreadWakeLock(context);

        try {
            Log.debug("run(): Start {}", TAG);

            // Default result: check again in 10 s unless a branch below ends the job.
            nextSchedule = LOGOUT_CHECK_INTERVAL_MS;

            // A saved login error skips the sign-out request; local cleanup runs right away and
            // the job ends.
            if (dataAccess.getLoginError() != null) {
                log.debug("run(): Login error present - aborting logout");
                nextSchedule = BaseJob.CANCEL;
                finishLogout();

            } else {
                long logoutStartTime;

                // The first run stores elapsedRealtime, which keeps counting through sleep; later
                // runs read it back. Example: stored 50000, a run at 175000 gives an age of
                // 125000, which is past the timeout.
                if (extras.containsKey(LOGOUT_START_TIME)) {
                    logoutStartTime = extras.getLong(LOGOUT_START_TIME, 0);
                } else {
                    logoutStartTime = SystemClock.elapsedRealtime();
                    extras.putLong(LOGOUT_START_TIME, logoutStartTime);
                    saveExtras();
                }

                long logoutAgeMS = SystemClock.elapsedRealtime() - logoutStartTime;
                boolean isPushUnregistered = dataAccess.isPushUnregistered();
                int txItemCount = dataAccess.getTransportItemCount();

                // This may be null. A timeout still signs out, passing the null location along.
                Location lastLocation = LocationMgr.INSTANCE.getLastKnownLocation(context, TimeUnit.SECONDS.toMillis(70L));
                if (lastLocation != null) {
                    Log.debug("run(): logoutAge={}, pushUnregistered={}, transportCount={}, location={}",
                            logoutAgeMS, isPushUnregistered, txItemCount,
                            SanitizedLocationUtility.toString(lastLocation));
                }

                // Sign out once the logout has timed out or all logout criteria are met
                if (logoutAgeMS >= LOGOUT_TIMEOUT_MS || (isPushUnregistered && txItemCount == 0 && lastLocation != null)) {
                    sendSignoutRequest(lastLocation);

                    if (state == StateEnum.SENT) {
                        Log.debug("run(): Signout sent successfully");
                    } else {
                        Log.debug("run(): Error sending signout");
                    }

                    nextSchedule = BaseJob.CANCEL;
                    // Now clean up the data and send out final broadcast
                    finishLogout();
                } else {
                    Log.debug("run(): Waiting for all logout criteria");
                }
            }

            // Checked after the work, so a cancel during the blocking send still ends the job and
            // drops the request tagged for it.
            if (baseJob.isCancelled()) {
                Log.debug("run(): Job is cancelled");
                nextSchedule = BaseJob.CANCEL;
                TransportManager.getInstance().cancelRequest(TAG);
            }

            Log.debug("run(): Finished {} - next schedule: {}", TAG, nextSchedule);
            return nextSchedule;
        } finally {
            WakeLocks.releaseTransportThreadWakeLock(context);
        }
    }
}
