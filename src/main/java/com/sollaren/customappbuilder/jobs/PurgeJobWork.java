/*
 * Runs the history purge as a daily job. When okToDoJobWork(false) allows it, each run calls
 * purgeHistoryData with the current time and returns one day as the next delay. Unlike
 * PeriodicJobWork, it sends no request, holds no wake lock and never waits.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purges old history data once a day while the user database is open and no login error exists.
 */
public class PurgeJobWork extends BaseJobWork {

    public static final String TAG = "purge_job_work";
    private static final Logger Log = LoggerFactory.getLogger(PurgeJobWork.class);
    private static final long PURGE_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);

    public PurgeJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job) {
        Log.debug("run(): Start {}", TAG);
        nextSchedule = PURGE_INTERVAL_MS;

        if (okToDoJobWork(false)) {
            dataAccess.purgeHistoryData(context, System.currentTimeMillis());
        }

        // Checked after the purge, so a cancelled job still finishes the purge before returning
        // BaseJob.CANCEL.
        if (job.isCancelled()) {
            Log.debug("run(): Job is cancelled");
            nextSchedule = BaseJob.CANCEL;
        }

        Log.debug("run(): Finished {} - next schedule: {}", TAG, nextSchedule);
        return nextSchedule;
    }
}
