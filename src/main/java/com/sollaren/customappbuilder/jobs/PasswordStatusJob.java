/*
 * Worker for the password status job. Each run builds a PasswordStatusJobWork from the data and
 * transport singletons, and static helpers queue, start or cancel it by tag through the adapter
 * that BaseJob holds.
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

public class PasswordStatusJob extends BaseJob {

    public static final String TAG = "password_stats_job";
    /**
     * JobMgr schedules this with the core jobs in secure builds, so it first runs 10 s after that
     * call.
     */
    public static final long INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(10L);

    public PasswordStatusJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        jobWork = createJobWork();
        tag = TAG;
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new PasswordStatusJobWork(dataAccess, cabApiClient);
    }

    public static void scheduleJob() {
        jobManagerAdapter.scheduleJob(TAG, PasswordStatusJob.class, INITIAL_DELAY_MS, DEFAULT_BACKOFF_DELAY_MS);
    }

    public static void startJob() {
        // Starts with no delay. Because cancelFirst is false, any request already queued under the
        // tag is left in place.
        jobManagerAdapter.startJob(TAG, PasswordStatusJob.class, DEFAULT_BACKOFF_DELAY_MS, false);
    }
}
