package com.sollaren.customappbuilder.transport;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import java.util.concurrent.TimeUnit;

/**
 * Background job that runs the transport job work.
 */

public class TransportJob extends BaseJob {


    /*
     *
     * Constants
     *
     */

    public static final String TAG = "transport_job";


    /**
     * The initial delay after which the transport job will be launched.
     */
    public static final long INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(10);



    /*
     *
     * Constructors
     *
     */

    /**
     * Class constructor.
     *
     * @param context The application context.
     * @param params  Parameters to  configure the job.
     */
    public TransportJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        // Data access and the API client are fetched from their singletons each time the job is
        // constructed, so each run uses the client current at that moment.
        this.jobWork  = createJobWork();
        this.tag = TAG;
    }

    /*
     *
     * Static methods
     *
     */

    /**
     * Cancels the job.
     */
    public static void cancelJob() {
        // This cancels by TAG, the same tag used by scheduleJob and startJob, so it covers work
        // queued by either.
        jobManagerAdapter.cancelJob(TAG);
    }

    /**
     * Schedules the job to run after the initial delay.
     */
    public static void scheduleJob() {
        // The first run waits INITIAL_DELAY_MS (10 000 ms), whereas startJob queues the work
        // without that delay.
        jobManagerAdapter.scheduleJob(TAG, TransportJob.class, INITIAL_DELAY_MS, 30000L);
    }

    /**
     * Starts the job immediately.
     */
    public static void startJob() {

        jobManagerAdapter.startJob(TAG, TransportJob.class, 30000L, true);

    }

    /**
     * Creates the work performed by this job.
     *
     * @return The job work.
     */
    private BaseJobWork createJobWork() {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        return new TransportJobWork(dataAccess, cabApiClient);
    }
}
