/*
 * Runs as a WorkManager worker whose work is a UserDownloadJobWork, built from the DataAccess
 * singleton and the client held by TransportManager. That client is null unless
 * TransportManager.init has already run. The static methods schedule, start and cancel the job
 * through jobManagerAdapter, all under the name TAG.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

public class UserDownloadJob extends BaseJob {

    public static final String TAG = "user_download_job";

    // 4 hours initial delay before running user download job for the first time
    public static final long INITIAL_DELAY_MS = 14400000L;

    public UserDownloadJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // A fresh job work object, built from the current singletons, is made each time
        // WorkManager creates this worker.
        this.jobWork = createJobWork();
        tag = TAG;
    }

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new UserDownloadJobWork(dataAccess, cabApiClient);
    }

    public static void scheduleJob() {
        // The first run waits INITIAL_DELAY_MS (14400000 ms, four hours).
        jobManagerAdapter.scheduleJob(TAG, UserDownloadJob.class, INITIAL_DELAY_MS, 30000L);
    }

    public static void startJob() {
        // Unlike scheduleJob, this passes no initial delay.
        jobManagerAdapter.startJob(TAG, UserDownloadJob.class, 30000L, false);
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }
}
