package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work of EntityIdCounterRefreshJob, which nothing schedules. Entity ids come from the local
 * settings counter (IDataAccess.getNewEntityId) and neither the data layer nor the API offers a
 * counter refresh, so a run only ends the job.
 */
public class EntityIdCounterRefreshJobWork extends BaseJobWork {

    public static final String TAG = "entity_id_counter_refresh_job_work";
    private static final Logger Log = LoggerFactory.getLogger(EntityIdCounterRefreshJobWork.class);

    public EntityIdCounterRefreshJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job) {
        Log.debug("run(): {} - no counter refresh defined", TAG);
        return BaseJob.CANCEL;
    }
}
