/*
 * Worker for the purge job. Each run builds a fresh PurgeJobWork and lets BaseJob act on the value
 * it returns; static helpers queue, start or cancel the job by tag.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeJob extends BaseJob {
    public static final Logger Log = LoggerFactory.getLogger(PurgeJob.class);

    public static final String TAG = "purge_job";

    /**
     * JobMgr.startPurgeJob queues the job with this delay, so the first purge runs two minutes
     * after jobs start.
     */
    public static final long INITIAL_DELAY_MS = TimeUnit.MINUTES.toMillis(2);

    public PurgeJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        jobWork = createJobWork();
        tag = TAG;
    }

    public static void cancelJob() {
        // Used by JobMgr.cancelPurgeJob. It cancels every request carrying the tag, whether
        // pending or running.
        jobManagerAdapter.cancelJob(TAG);
    }

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new PurgeJobWork(dataAccess, cabApiClient);
    }

    public static void scheduleJob() {
        jobManagerAdapter.scheduleJob(TAG, PurgeJob.class, INITIAL_DELAY_MS, DEFAULT_BACKOFF_DELAY_MS);
    }

    /**
     * cancelFirst is false here, unlike scheduleJob, which replaces a pending request.
     */
    public static void startJob() {
        jobManagerAdapter.startJob(TAG, PurgeJob.class, DEFAULT_BACKOFF_DELAY_MS, false);
    }
}
