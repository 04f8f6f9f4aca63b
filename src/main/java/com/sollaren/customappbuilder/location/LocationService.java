/*
 * Runs as a foreground service and owns at most one LocationThread. In-process clients bind
 * through LocalBinder to get the service, then call startTracking or stopTracking. onStartCommand
 * passes each delivered intent to the running thread, holding a wake lock that the thread's
 * dispatch releases. The notification can be retargeted to the main, timekeeping or transfer
 * screen while keeping the same notification id.
 */
package com.sollaren.customappbuilder.location;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.sollaren.federal.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService extends Service {
    /**
     * Returns the service object itself, so binding works only within the same process.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    private static final Logger Log = LoggerFactory.getLogger(LocationService.class);

    private final Binder    binder = new LocalBinder();
    /**
     * Null whenever tracking is stopped; startTracking and stopTracking switch it between a
     * running thread and null.
     */
    private LocationThread  locationThread = null;

    //
    // Private Methods
    //

    private void startForeground(Class activityClass, Bundle extras) {
        Intent  intent;
        Notification notification;

        // Run the service in the foreground with a notification that launches the given activity
        intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if(extras != null) {
            intent.putExtras(extras);
        }

        // Id 1003 is shared with the startForeground call below, so each retarget replaces the
        // same notification on the low-importance channel.
        notification = NotificationMgr.createNotification(this, 1003,
            getString(R.string.app_name),
            getString(R.string.tap_to_launch, getString(R.string.app_name)),
            null, false, true, false, -1L, false, "cab_low_importance_channel",
            intent);

        startForeground(1003, notification);
    }

    //
    // Public Methods
    //

    public void enableMainScreenNotification() {
        startForeground(MainActivity.class, null);
    }

    public void enableTimekeepingScreenNotification(Bundle extras) {
        startForeground(TimekeepingActivity.class, extras);
    }

    public void enableTransferScreenNotification(Bundle extras) {
        startForeground(TransferActivity.class, extras);
    }

    /**
     * Returns the value of shouldBeTracking unchanged unless it is 0. A 0 becomes -1 when no
     * thread is running or the thread could not force the change.
     */
    public int forcePingRateChange() {
        int trackingState = DataAccess.getInstance().shouldBeTracking();

        // Ping rate change can only be forced when tracking is enabled
        if(trackingState == 0) {
            // Reads the field once so the null check and the call use the same reference.
            LocationThread locationThread = this.locationThread;
            if(locationThread == null || !locationThread.forcePingRateChange()) {
                // The thread isn't running or the ping rate change couldn't be forced
                trackingState = -1;
            }
        }

        return trackingState;
    }

    //
    // Override Methods
    //

    @Override
    public IBinder onBind(Intent intent) {
        Log.debug("onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service goes to the foreground as soon as it is created, with the notification aimed
        // at the main screen.
        startForeground(MainActivity.class, null);

        Log.debug("Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracking thread is stopped and joined before the notification is removed.
        stopTracking();
        stopForeground(true);
        Log.debug("Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The wake lock is taken only when a thread exists, because dispatchIntents is what
        // releases it. With no thread running, the intent is ignored.
        if(locationThread != null) {
            WakeLocks.acquireLocationServiceWakeLock(getApplicationContext());
            locationThread.dispatchIntents(intent);
        }

        return START_STICKY;
    }

    public void startTracking() {
        if(locationThread == null) {
            Log.debug("Launching thread");
            // Play services support is assumed on every device except feature phones.
            locationThread = new LocationThread(getApplicationContext(), DataAccess.getInstance(),
                !Utilities.isFeaturePhone());
            locationThread.start();
        }
    }

    /**
     * Blocks the caller until the thread's looper quits. The field is cleared even when the join
     * is interrupted.
     */
    public void stopTracking() {
        if(locationThread != null) {
            Log.debug("Stopping thread");
            locationThread.signalStop();
            try {
                locationThread.join();
            } catch(InterruptedException e) {
                Log.error("stopTracking(): ", e);
            }
            locationThread = null;
        }
    }
}
