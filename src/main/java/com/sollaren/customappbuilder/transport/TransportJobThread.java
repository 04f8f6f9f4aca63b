package com.sollaren.customappbuilder.transport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the transport job work on a dedicated thread, woken up by an alarm.
 */

public class TransportJobThread {
    /*
     *
     * Constants
     *
     */

    public static final String TAG = "transport_job";

    /**
     * Logger.
     */
    public static final Logger Log = LoggerFactory.getLogger(TransportJobThread.class);

    /**
     * Synchronized so concurrent first calls share one instance. The instance methods themselves
     * take no lock.
     */
    public static synchronized TransportJobThread getInstance() {
        if(instance == null) {
            instance = new TransportJobThread();
        }

        return instance;
    }

    /**
     * Cancels the job thread and its alarm.
     */
    public void cancelJobThread() {
        Log.debug("{} cancel job thread", TAG);

        // threadInitialized makes cancel a no-op until initJobThread runs, so calling it twice
        // does not unregister the receiver twice.
        if(!threadInitialized) {
            Log.debug("{} job thread was already cancelled", TAG);
            return;
        }

        cancelAlaram();

        // The receiver is unregistered before the thread is woken, so no later alarm broadcast can
        // notify the ending thread.
        context.unregisterReceiver(alarmReceiver);
        alarmReceiver = null;

        //  wakeup thread
        synchronized (threadSyncObj) {
            // abortThread is set under the lock before notify, so the woken thread sees it when
            // the while condition is re-checked, and the loop exits.
            abortThread = true;
            jobThread = null;
            threadSyncObj.notify();
        }

        alaramPendingIntent = null;

        // The count is reset so that the first runJobThread after a new initJobThread sends the
        // broadcast again.
        requestPendingCount = 0;
        threadInitialized = false;
    }

    /**
     * Initializes and starts the job thread
     */
    public void initJobThread(Context context) {
        Log.debug("{} initializing job thread", TAG);

        // Only the application context is kept, so the singleton holds no reference to a
        // shorter-lived component.
        this.context = context.getApplicationContext();

        //  thread timing
        Intent alarmIntent = new Intent(ALARM_ACTION_NAME);
        alaramPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        //  create thread and schedule
        createThread();

        //  register the alarm receiver
        createAlarmReceiver();

        requestPendingCount = 0;
        // This is set last, and runJobThread returns early until then.
        threadInitialized = true;
    }

    /**
     * Requests a run of the job thread.
     */
    public void runJobThread() {
        Log.debug("{} run job thread", TAG);

        if(!threadInitialized) {
            Log.debug("{} job thread not initialized yet", TAG);
            return;
        }

        int count;
        synchronized(threadSyncObj) {
            // Incremented under the lock that the thread uses to compare and reset the count. Only
            // the 0 to 1 transition sends the broadcast, and later requests just raise the count,
            // which the thread reads after its run.
            count = ++requestPendingCount;
        }

        if (count == 1) {
            //  kick off the thread manually
            try {
                // The broadcast goes to the receiver, which takes the wake lock and then notifies
                // the waiting thread.
                alaramPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.error("{} error running job thread: ", TAG, e);
            }
        }

        if (count > 1) {
            Log.debug("{} job thread busy - request pending count: {}", TAG, count);
        }
    }

    /**
     * Cancels pending alarm
     */
    private void cancelAlaram() {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alaramPendingIntent);
    }

    /**
     * Creates a pending alarm intent to schedule the job thread
     */
    private void createAlarm(long duration) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime ignores wall-clock changes, and the WAKEUP type fires even while the
        // device sleeps.
        long triggerAtMillis = SystemClock.elapsedRealtime() + duration;
        int type = AlarmManager.ELAPSED_REALTIME_WAKEUP;

        // From API 19, set() may be batched and delayed, so setExact keeps the requested delay.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(type, triggerAtMillis, alaramPendingIntent);

        } else {
            alarmManager.set(type, triggerAtMillis, alaramPendingIntent);
        }
    }

    /**
     * Creates and registers alarm receiver which is responsible for waking up the thread
     */
    private void createAlarmReceiver() {
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with any other action are ignored and take no wake lock.
                if(!Utilities.validateIntentAction(intent, ALARM_ACTION_NAME, null)) {
                    return;
                }

                //  wakeup thread
                synchronized (threadSyncObj) {
                    if (requestPendingCount == 0) {
                        return;
                    }

                    //  keep the device awake while the thread runs
                    WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());
                    threadSyncObj.notify();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(ALARM_ACTION_NAME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(alarmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(alarmReceiver, intentFilter);
        }
    }

    /**
     * Spawns the job thread
     */
    private void createThread() {
        abortThread = false;
        jobThread = new Thread(new Runnable() {
            private static final String JOB_SCHEME_TAG = "thread"; // Transport jobs run on a thread.

            @Override
            public void run() {

                long result = 0;
                while(!abortThread && jobThread == Thread.currentThread()) {
                    // This snapshot is compared after the run to detect requests that arrived
                    // during the work.
                    int requestCountStart = requestPendingCount;
                    Log.debug("{} running job thread - request pending count: {}", TAG, requestCountStart);


                    boolean reloop = false;
                    long alarmDelay = 0;
                    if (requestPendingCount > 0) {
                        TransportJobWork jobWork = new TransportJobWork(JOB_SCHEME_TAG, DataAccess.getInstance(), TransportManager.getInstance().getCabApiClient());
                        // 0 means no error and -1 means failure. Any other value is used as the
                        // delay in ms before the next run.
                        result = jobWork.run(context, null);

                        if (result != 0) {
                            //  schedule with linear backoff if failure
                            if (result == -1) {
                                rescheduleCounter += 1;

                                // Linear backoff: 30 000 ms after the first consecutive failure,
                                // then 60 000 ms, then 90 000 ms, until a non-failing result
                                // resets the counter.
                                result = 30000L * rescheduleCounter;

                            } else {
                                //  job completed
                                rescheduleCounter = 0;
                            }
                            alarmDelay = result;
                            Log.debug("{} job thread rescheduled for {} ms - count {}", TAG, result, rescheduleCounter);

                        } else {
                            //  job ran with no error
                            rescheduleCounter = 0;
                        }
                        // This releases the wake lock that the receiver took when the alarm woke
                        // this run.
                        WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());


                    } else {
                        Log.debug("{} request pending count is 0 - no work to do", TAG);
                    }

                    synchronized (threadSyncObj) {
                        if (jobThread != Thread.currentThread()) {
                            break;
                        }

                        // When an alarm was scheduled, the count is left above 0. Requests
                        // arriving before that alarm then only increase the count and send no
                        // extra broadcast.
                        if (result == 0) {
                            //  pending requests came in while we were working
                            if (requestCountStart != requestPendingCount) {
                                // The rerun is triggered through a 100 ms alarm rather than by
                                // looping directly, so it passes through the receiver and gets a
                                // wake lock.
                                createAlarm(100);
                                reloop = true;
                            } else {
                                // Resetting to 0 lets the next runJobThread send the broadcast
                                // again.
                                requestPendingCount = 0;
                            }
                        }

                        if (alarmDelay != 0) {
                            createAlarm(alarmDelay);
                        }

                        //  wait to be triggered
                        try {
                            // The check and the wait are inside the same lock, and wait releases
                            // it atomically. A receiver notify therefore cannot fall between the
                            // count check and the wait.
                            threadSyncObj.wait();
                        } catch (InterruptedException e) {
                            Log.error("run(): ", e);
                        }
                    }

                    //  loop again if pending came in while we were working
                    if (reloop) {
                        Log.debug("{} pending request detected - will run job thread again", TAG);
                    }
                }

                Log.debug("{} end job thread", TAG);
            }
        });

        jobThread.start();
    }

    /**
     * The application context.
     */
    private Context context;

    /**
     * The alarm that will trigger the job.
     */
    private PendingIntent alaramPendingIntent;

    /**
     * The alarm receiver.
     */
    private BroadcastReceiver alarmReceiver;

    /**
     * Is the alarm action name that is used to identify the alarm intent.
     */
    private static String ALARM_ACTION_NAME = "com.sollaren.customappbuilder.transport.TransportJob.ALARM_ACTION_NAME";

    /**
     * The singleton instance.
     */
    private static TransportJobThread instance = null;

    /**
     * The job thread
     */
    private Thread jobThread;

    /**
     * Set to stop the job thread
     */
    private boolean abortThread;

    /**
     * Guards requestPendingCount and pairs every notify with the thread's wait.
     */
    private final Object threadSyncObj = new Object();

    /**
     * Number of run requests received since the thread last went idle
     */
    private int requestPendingCount;

    /**
     * Thread created
     */
    private boolean threadInitialized;

    /**
     * Track the reschedule counter
     */
    private int rescheduleCounter;
}
