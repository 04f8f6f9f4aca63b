/*
 * Runs one WorkManager execution of a job: after checking app startup, it calls the subclass's
 * BaseJobWork and turns the long it returns into a WorkManager result. Subclass constructors set
 * jobWork and tag. The static adapter, injected by JobMgr.init, serves both the subclasses'
 * schedule helpers and the reschedule path here.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.main.MainApp;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseJob extends Worker {
    protected static final Logger Log = LoggerFactory.getLogger(BaseJob.class);

    /**
     * Return codes from BaseJobWork.run: CANCEL ends the job with no further run, RESCHEDULE
     * retries under the request's backoff, and any other value is a delay in ms before a new run.
     */
    public static final long CANCEL = 0;
    public static final long DEFAULT_BACKOFF_DELAY_MS = TimeUnit.SECONDS.toMillis(30);
    public static final long RESCHEDULE = -1;

    protected static JobManagerAdapter jobManagerAdapter;

    protected BaseJobWork jobWork;
    protected String tag;

    public static void injectJobManagerAdapter(JobManagerAdapter jobManagerAdapter) {
        BaseJob.jobManagerAdapter = jobManagerAdapter;
    }

    public BaseJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Do work in the background.
     *
     * @return the result
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.debug("doWork(): {}, {}", getClass().getName(), tag);

        // If the app isn't up and running yet - fail the work
        if (!MainApp.getInstance().isAppStartupComplete()) {
            Log.error("doWork(): App startup not complete yet");
            // WorkManager does not retry a failure result.
            return Result.failure();
        }

        if (jobWork != null) {
            long nextSchedule = jobWork.run(getApplicationContext(), this);
            if (nextSchedule == RESCHEDULE) {
                return Result.retry();
            } else {
                if (nextSchedule != CANCEL) {
                    // cancelFirst is false because cancelling this tag would also cancel the run
                    // still in progress. Example: run returns 10000, so a new request under the
                    // same tag runs about 10 s later.
                    jobManagerAdapter.scheduleJob(tag, getClass(), nextSchedule, DEFAULT_BACKOFF_DELAY_MS,
                            false);
                }
                return Result.success();
            }
        } else {
            Log.error("doWork(): jobWork is null");
            return Result.failure();
        }
    }

    public boolean isCancelled() {
        return isStopped();
    }
}
