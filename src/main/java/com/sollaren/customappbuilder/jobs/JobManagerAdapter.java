package com.sollaren.customappbuilder.jobs;

/**
 * Schedules, starts and cancels jobs by tag. The overloads without cancelFirst cancel the jobs with
 * the same tag first.
 */
public interface JobManagerAdapter {

    void cancelAllJobs();

    void cancelJob(String tag);

    void scheduleJob(String tag, Class jobClass, long initialDelayMS, long retryDelayMS);

    void scheduleJob(String tag, Class jobClass, long initialDelayMS, long retryDelayMS, boolean cancelFirst);

    void startJob(String tag, Class jobClass, long retryDelayMS);

    void startJob(String tag, Class jobClass, long retryDelayMS, boolean cancelFirst);
}
