/*
 * Worker for the logout job. Each run builds a fresh LogoutJobWork from the data and transport
 * singletons, and static helpers queue, start or cancel the job under its fixed tag.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;

public class LogoutJob extends BaseJob {

    public static final String TAG = "logout_job";
    public static final long INITIAL_DELAY_MS = 0;

    public LogoutJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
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
        return new LogoutJobWork(dataAccess, cabApiClient);
    }

    public static void scheduleJob() {
        // The four-argument form cancels any pending request under this tag first, so only one
        // delayed logout stays queued.
        jobManagerAdapter.scheduleJob(TAG, LogoutJob.class, INITIAL_DELAY_MS, DEFAULT_BACKOFF_DELAY_MS);
    }

    public static void startJob() {
        // Runs at once. Because cancelFirst is false, a request already queued under this tag is
        // left in place alongside it.
        jobManagerAdapter.startJob(TAG, LogoutJob.class, DEFAULT_BACKOFF_DELAY_MS, false);
    }
}
