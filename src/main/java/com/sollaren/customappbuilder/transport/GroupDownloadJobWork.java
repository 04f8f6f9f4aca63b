/*
 * Periodic job step that asks the API client for the messaging groups and passes itself as the
 * listener; the first delay comes from GroupDownloadJob and the repeat handling from
 * PeriodicJobWork.
 */
package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.PeriodicJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the messaging groups every four hours.
 */
public class GroupDownloadJobWork extends PeriodicJobWork {

    public static final String TAG = "group_download_job_work";
    private static final Logger Log = LoggerFactory.getLogger(GroupDownloadJobWork.class);

    public GroupDownloadJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, GroupDownloadJob.INITIAL_DELAY_MS, dataAccess, cabApiClient);
    }

    @Override
    protected void sendRequest() {
        cabApiClient.getGroups(TAG, this);
    }
}
