/*
 * A job class, constructed from an androidx.work context and parameters, that gives BaseJob a
 * GroupDownloadJobWork built from the shared data access and the transport's API client. Static
 * helpers schedule it after a long initial delay, start it, or cancel it, all under one TAG.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

public class GroupDownloadJob extends BaseJob {

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, so a scheduled first run waits four hours.
     */
    public static final long INITIAL_DELAY_MS = 4 * 60 * 60 * 1000; // schedule will delay by this amount
    public static final String TAG = "group_download_job";

    public GroupDownloadJob(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        jobWork = createJobWork();
        tag = TAG;
    }

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new GroupDownloadJobWork(dataAccess, cabApiClient);
    }

    public static void scheduleJob() {
        jobManagerAdapter.scheduleJob(TAG, GroupDownloadJob.class, INITIAL_DELAY_MS, 30000L);
    }

    public static void startJob() {
        // Unlike scheduleJob, this passes no initial delay; 30000L and false go to the adapter as
        // given.
        jobManagerAdapter.startJob(TAG, GroupDownloadJob.class, 30000L, false);
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }
}
