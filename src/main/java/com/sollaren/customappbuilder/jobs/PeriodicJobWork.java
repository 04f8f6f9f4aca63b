/*
 * Drives one request-and-wait cycle per scheduled run and returns the delay before the next run.
 * run holds a transport wake lock and calls the subclass's sendRequest. It then waits on syncObj
 * until state is no longer SENDING, so the request's answer must change state and notify syncObj
 * before run can return. The result is interval, unless an error with no stored login error, or an
 * interruption, asks for BaseJob.RESCHEDULE; a cancelled job gets BaseJob.CANCEL.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;

/**
 * Periodic job work: sends one request, waits for its answer and asks for the next run after
 * interval. An error without a login error retries with backoff.
 */
public abstract class PeriodicJobWork extends BaseJobWork {

    private final long interval;

    protected PeriodicJobWork(String tag, Logger log, long interval, IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(tag, log, dataAccess, cabApiClient);
        this.interval = interval;
    }

    protected abstract void sendRequest();

    @Override
    public long run(Context context, BaseJob job) {

        WakeLocks.acquireTransportThreadWakeLock(context);

        try {
            log.debug("run(): Start {}", tag);
            nextSchedule = interval;

            if (okToDoJobWork(true)) {
                state = StateEnum.SENDING;
                // Cleared so that an error left from an earlier run is not read as this run's
                // error.
                transportError = null;

                sendRequest();

                synchronized (syncObj) {
                    // The loop, not a single wait, guards against spurious wakeups.
                    while (state == StateEnum.SENDING) {
                        syncObj.wait();
                    }
                }

                // A stored login error keeps the full interval, so login failures are not retried
                // with backoff.
                if (state == StateEnum.ERROR && dataAccess.getLoginError() == null) {
                    nextSchedule = BaseJob.RESCHEDULE;
                }
            }
        } catch (InterruptedException e) {
            log.error("Exception in run()", e);
            nextSchedule = BaseJob.RESCHEDULE;
        } finally {
            WakeLocks.releaseTransportThreadWakeLock(context);
        }

        // Checked last, so cancellation overrides any other result and also drops any transport
        // request still pending under this tag.
        if (job.isCancelled()) {
            log.debug("run(): Job is cancelled");
            nextSchedule = BaseJob.CANCEL;
            TransportManager.getInstance().cancelRequest(tag);
        }

        log.debug("run(): Finished {} - next schedule: {}", tag, nextSchedule);
        return nextSchedule;
    }
}
