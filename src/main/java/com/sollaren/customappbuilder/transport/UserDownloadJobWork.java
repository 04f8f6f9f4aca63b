/*
 * Periodic job step that asks the API client for the messaging users and passes itself as the
 * listener; the first delay comes from UserDownloadJob and the repeat handling from
 * PeriodicJobWork.
 */
package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.PeriodicJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the messaging users every four hours.
 */
public class UserDownloadJobWork extends PeriodicJobWork {

    public static final String TAG = "user_download_job_work";
    private static final Logger Log = LoggerFactory.getLogger(UserDownloadJobWork.class);

    public UserDownloadJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, UserDownloadJob.INITIAL_DELAY_MS, dataAccess, cabApiClient);
    }

    @Override
    protected void sendRequest() {
        cabApiClient.getUsers(TAG, this);
    }
}
