package com.sollaren.customappbuilder.jobs;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.transport.ICabApiClient;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the password status (which stores the days left before expiry) every four hours, and
 * asks for the expiration prompt when it should be shown.
 */
public class PasswordStatusJobWork extends PeriodicJobWork {

    public static final String TAG = "password_status_job_work";
    private static final Logger Log = LoggerFactory.getLogger(PasswordStatusJobWork.class);
    private static final long CHECK_INTERVAL_MS = TimeUnit.HOURS.toMillis(4);

    public PasswordStatusJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, CHECK_INTERVAL_MS, dataAccess, cabApiClient);
    }

    @Override
    protected void sendRequest() {
        cabApiClient.getPasswordStatus(TAG, this);
    }

    @Override
    public void onRequestSuccess(Object responseObject) {
        if (dataAccess.shouldShowPasswordExpirationNotification()) {
            Broadcast.send(Broadcast.PASSWORD_EXPIRATION_NOTIFY);
        }
        super.onRequestSuccess(responseObject);
    }
}
