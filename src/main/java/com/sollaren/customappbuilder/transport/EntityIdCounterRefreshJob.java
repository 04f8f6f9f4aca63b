/*
 * A job class, constructed from an androidx.work context and parameters, that gives BaseJob an
 * EntityIdCounterRefreshJobWork built from the shared data access and the transport's API client.
 * Static helpers schedule, start or cancel that work, always under the same TAG.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

public class EntityIdCounterRefreshJob extends BaseJob {

    public static final long INITIAL_DELAY_MS = 0; // schedule will delay by this amount
    public static final String TAG = "entity_id_counter_refresh_job";

    public EntityIdCounterRefreshJob(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        // Each instance builds its own work object from whatever singletons are current at
        // construction, and sets the tag the adapter uses to identify this job.
        jobWork = createJobWork();
        tag = TAG;
    }

    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new EntityIdCounterRefreshJobWork(dataAccess, cabApiClient);
    }

    public static void scheduleJob() {
        // A zero delay means a scheduled run can begin right away; 30000L is passed to the adapter
        // unchanged.
        jobManagerAdapter.scheduleJob(TAG, EntityIdCounterRefreshJob.class, INITIAL_DELAY_MS, 30000L);
    }

    public static void startJob() {
        jobManagerAdapter.startJob(TAG, EntityIdCounterRefreshJob.class, 30000L, false);
    }

    public static void cancelJob() {
        jobManagerAdapter.cancelJob(TAG);
    }
}
