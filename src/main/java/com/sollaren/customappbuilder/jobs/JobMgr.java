/*
 * Decides which background jobs run, based on the user's data state, and tracks which job groups
 * it has started. init must run first: it builds the WorkManager adapter, clears any work left
 * over, hands the adapter to BaseJob for every job class, and then calls startJobs. It also keeps
 * a per-tag map of Bundles that job work objects read and write between runs. That map lives only
 * in memory, so it is empty after a process restart and is wiped by cancelAllJobs.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.os.Bundle;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.transport.TransportJobThread;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobMgr {

    private static final Logger Log = LoggerFactory.getLogger(JobMgr.class);

    private static JobMgr instance;

    protected JobManagerAdapter jobManagerAdapter; // Initialized in init() method

    private boolean coreJobsStarted;
    private boolean purgeJobStarted;
    private boolean downloadJobsStarted;

    // Job extras not stored in persistent job data
    private HashMap<String, Bundle> extras;

    private JobMgr() {
        extras = new HashMap<>();
    }

    /**
     * Lazily created, and synchronized so that concurrent first callers share one instance.
     */
    public static synchronized JobMgr getInstance() {
        if (instance == null) {
            instance = new JobMgr();
        }
        return instance;
    }

    /**
     * Each condition builds on this one. Core jobs need an open database, a logged-in user and no
     * login error. Purge also needs no logout in progress, and downloads further need the
     * messaging module. Example: during logout, core jobs start but purge and downloads do not.
     */
    private boolean shouldCoreJobsBeStarted(IDataAccess dataAccess) {
        return dataAccess.isUserDatabaseOpen() && dataAccess.isLoggedIn() &&
            dataAccess.getLoginError() == null;
    }

    private boolean shouldDownloadJobsBeStarted(IDataAccess dataAccess) {
        return shouldCoreJobsBeStarted(dataAccess) && !dataAccess.isLoggingOut() &&
                dataAccess.getModules(false).isMessagingModulePresent();
    }

    private boolean shouldPurgeJobBeStarted(IDataAccess dataAccess) {
        return shouldCoreJobsBeStarted(dataAccess) && !dataAccess.isLoggingOut();
    }

    private void startCoreJobs(Context context, IDataAccess dataAccess) {
        Log.debug("Starting core jobs");

        // The normal path schedules each job with its own initial delay. PasswordStatusJob is
        // added only in secure builds.
        if (!dataAccess.isLoggingOut()) {
            TransportJob.scheduleJob();
            TransportJobThread.getInstance().initJobThread(context);
            PushRegJob.scheduleJob();
            if (BuildConfigUtils.isSecure()) {
                PasswordStatusJob.scheduleJob();
            }
        } else {
            //Only run TransportJob and PushRegJob to complete the Logout. No other jobs need run.
            TransportJob.startJob();
            PushRegJob.startJob();
        }

        coreJobsStarted = true;
    }

    private void startPurgeJob() {
        Log.debug("Starting purge job");

        PurgeJob.scheduleJob();

        purgeJobStarted = true;
    }

    public void cancelAllJobs() {
        Log.debug("Cancelling all jobs");

        TransportJobThread.getInstance().cancelJobThread();

        // Cancels every WorkManager request, not just the ones this class started.
        jobManagerAdapter.cancelAllJobs();

        // Clearing extras drops saved job progress, such as the logout start time, so a later run
        // starts fresh.
        extras.clear();

        // Update flags
        coreJobsStarted = false;
        purgeJobStarted = false;
        downloadJobsStarted = false;
    }

    public void cancelDownloadJobs() {
        Log.debug("Canceling download jobs");
        jobManagerAdapter.cancelJob("user_download_job");
        jobManagerAdapter.cancelJob("group_download_job");
        downloadJobsStarted = false;
    }

    public void cancelPurgeJob() {
        Log.debug("Canceling purge job");
        jobManagerAdapter.cancelJob(PurgeJob.TAG);
        purgeJobStarted = false;
    }

    public Bundle getExtra(String tag) {
        return extras.get(tag);
    }

    public void init(Context context, IDataAccess dataAccess) {
        jobManagerAdapter = new WMJobManagerAdapterImpl(context);

        // Work still queued from before is cleared, so jobs restart only through the checks in
        // startJobs.
        jobManagerAdapter.cancelAllJobs();

        BaseJob.injectJobManagerAdapter(jobManagerAdapter);

        startJobs(context, dataAccess);
    }

    public boolean isCoreJobsStarted() {
        return coreJobsStarted;
    }

    public boolean isDownloadJobsStarted() {
        return downloadJobsStarted;
    }

    public boolean isPurgeJobStarted() {return purgeJobStarted; }

    public void saveExtra(String tag, Bundle extra) {
        extras.put(tag, extra);
    }

    public void startDownloadJobs() {
        Log.debug("Starting download jobs");

        UserDownloadJob.scheduleJob();
        GroupDownloadJob.scheduleJob();

        downloadJobsStarted = true;
    }

    public void startJobs(Context context, IDataAccess dataAccess) {
        // The started flags are not read here. The choice comes only from the data state at the
        // time of the call.
        if (shouldCoreJobsBeStarted(dataAccess)) {
            startCoreJobs(context, dataAccess);
        }
        if (shouldPurgeJobBeStarted(dataAccess)) {
            startPurgeJob();
        }
        if (shouldDownloadJobsBeStarted(dataAccess)) {
            startDownloadJobs();
        }
    }

    public void startTransportJob() {
        TransportJob.startJob();
    }
}
