/*
 * Maps the job adapter calls onto WorkManager one-time requests, each tagged so it can be
 * cancelled by tag. Every request uses linear backoff: when a worker returns retry, WorkManager
 * waits the retry delay times the attempt count. With the 30-second default that is 30 s, 60 s, 90
 * s and so on. The four-argument scheduleJob and three-argument startJob cancel first by default;
 * the longer forms let the caller choose, which is how BaseJob reschedules itself without
 * cancelling its own run.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMJobManagerAdapterImpl implements JobManagerAdapter {

    public static final Logger Log = LoggerFactory.getLogger(WMJobManagerAdapterImpl.class);

    private Context context;

    /**
     * Plain default settings; nothing custom is set on the builder.
     */
    public static Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public WMJobManagerAdapterImpl(Context context) {
        this.context = context;
    }

    @Override
    public void cancelAllJobs() {
        Log.debug("Cancelling all jobs");
        // Cancels every request WorkManager holds for the app, including ones without these tags.
        WorkManager.getInstance(context).cancelAllWork();
    }

    @Override
    public void cancelJob(String tag) {
        Log.debug("Cancelling job {}", tag);
        WorkManager.getInstance(context).cancelAllWorkByTag(tag);
    }

    @Override
    public void scheduleJob(String tag,
                            Class jobClass,
                            long intitialDelayMS,
                            long retryDelayMS) {
        scheduleJob(tag, jobClass, intitialDelayMS, retryDelayMS, true);
    }

    @Override
    public void startJob(String tag,
                         Class jobClass,
                         long retryDelayMS) {
        startJob(tag, jobClass, retryDelayMS, true);
    }

    @Override
    public void scheduleJob(String tag,
                            Class jobClass,
                            long initialDelayMS,
                            long retryDelayMS,
                            boolean cancelFirst) {
        // WorkManager.getInstance throws IllegalStateException when WorkManager is not
        // initialized. The exception is logged and the job is simply not queued.
        try {
            Log.debug("Scheduling {}, {} job for {} ms, cancelFirst={}", jobClass.getName(), tag, initialDelayMS, cancelFirst);

            if (cancelFirst) {
                // Replaces whatever is queued under the tag with the new request, which is
                // enqueued after the cancel.
                WorkManager.getInstance(context).cancelAllWorkByTag(tag);
            }

            OneTimeWorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(jobClass)
                            .setInitialDelay(initialDelayMS, TimeUnit.MILLISECONDS)
                            .setBackoffCriteria(BackoffPolicy.LINEAR, retryDelayMS, TimeUnit.MILLISECONDS)
                            .addTag(tag)
                            .build();

            WorkManager.getInstance(context).enqueue(workRequest);

        } catch (IllegalStateException e) {
            Log.error("scheduleJob(): ", e);
        }
    }

    @Override
    public void startJob(String tag,
                         Class jobClass,
                         long retryDelayMS,
                         boolean cancelFirst) {

        try {
            Log.debug("Starting {}, {} job now, cancelFirst={}", jobClass.getName(), tag, cancelFirst);

            if (cancelFirst) {
                WorkManager.getInstance(context).cancelAllWorkByTag(tag);
            }

            // The same request as scheduleJob builds, but with no initial delay.
            OneTimeWorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(jobClass)
                            .setInitialDelay(0, TimeUnit.MILLISECONDS)
                            .setBackoffCriteria(BackoffPolicy.LINEAR, retryDelayMS, TimeUnit.MILLISECONDS)
                            .addTag(tag)
                            .build();

            WorkManager.getInstance(context).enqueue(workRequest);

        } catch (IllegalStateException e) {
            Log.error("startJob(): ", e);
        }
    }
}
