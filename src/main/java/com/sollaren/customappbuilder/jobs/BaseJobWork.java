/*
 * Holds the state shared by one job's work. It is a transport listener whose callbacks set state
 * and wake a thread waiting on syncObj, and it keeps nextSchedule, the value run hands back to
 * BaseJob. Extras are read from JobMgr's in-memory map by tag when the object is built, and are
 * written back only through saveExtras.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.os.Bundle;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;

import org.slf4j.Logger;

public abstract class BaseJobWork implements RequestListener {

    public enum StateEnum {IDLE, SENDING, SENT, ERROR}

    /**
     * The sender sets this to SENDING, and the callbacks move it to SENT or ERROR. Waiters loop on
     * it under syncObj.
     */
    protected StateEnum state = StateEnum.IDLE;
    protected TransportError transportError;
    protected Object syncObj = new Object();
    protected long nextSchedule;
    protected String tag;
    protected Bundle extras;
    protected Logger log;
    protected IDataAccess dataAccess;
    protected ICabApiClient cabApiClient;
    protected boolean ignoreInvalidInputErrors;

    public BaseJobWork(String tag, Logger log, IDataAccess dataAccess, ICabApiClient cabApiClient) {
        this.tag = tag;
        this.log = log;
        this.dataAccess = dataAccess;
        this.cabApiClient = cabApiClient;

        extras = JobMgr.getInstance().getExtra(tag);
        if (extras == null) {
            extras = new Bundle();
        }
    }

    public abstract long run(Context context, BaseJob job);

    /**
     * Checks run in order and the first failure wins. A closed database or a saved login error
     * sets CANCEL, because retrying cannot help. Missing network sets RESCHEDULE, so WorkManager
     * retries with backoff. Network is checked only when checkNetworkField is true.
     */
    protected boolean okToDoJobWork(boolean checkNetworkField) {
        if (!dataAccess.isUserDatabaseOpen()) {
            log.debug("Db is closed");
            nextSchedule = BaseJob.CANCEL;
            return false;
        } else if (dataAccess.getLoginError() != null) {
            log.debug("Login error present");
            nextSchedule = BaseJob.CANCEL;
            return false;
        } else if (checkNetworkField && !NetworkMonitor.getInstance().isNetworkDataAvailable()) {
            log.debug("No network connection exists");
            nextSchedule = BaseJob.RESCHEDULE;
            return false;
        }
        return true;
    }

    @Override
    public void onRequestError(TransportError error) {
        log.debug("onRequestError(): {}", error.toString());

        state = StateEnum.ERROR;
        transportError = error;

        // The saved login error makes later okToDoJobWork calls and JobMgr's start checks stop the
        // jobs.
        if (error.isUnauthroizedOrForbiddenOrGone()) {
            dataAccess.saveLoginError(error);
            nextSchedule = BaseJob.CANCEL;
        } else if (error.isInvalidInputError() && ignoreInvalidInputErrors) {
            // With ignoreInvalidInputErrors set, the request counts as sent, but transportError
            // still holds the error.
            state = StateEnum.SENT;
        }

        synchronized (syncObj) {
            syncObj.notify();
        }
    }

    @Override
    public void onRequestProgress(String message) {
        // NA
    }

    @Override
    public void onRequestSuccess(Object responseObject) {
        log.debug("onRequestSuccess(): Enter");
        state = StateEnum.SENT;
        transportError = null;

        synchronized (syncObj) {
            syncObj.notify();
        }
    }

    protected void saveExtras() {
        JobMgr.getInstance().saveExtra(tag, extras);
    }
}
