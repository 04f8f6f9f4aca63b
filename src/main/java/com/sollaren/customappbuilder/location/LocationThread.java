/*
 * Runs a looper thread that owns the location API manager, the activity and location update
 * handlers, and the send handler. All of these are created on this thread by a message posted in
 * run. Intents from LocationService and the stop request are posted to the same Handler, so they
 * run one at a time on this thread. The thread also acts as the listener that wires the parts
 * together: activity updates go to the location update handler, and finished location updates go
 * to the send handler.
 */
package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.utilities.SystemTimeProvider;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationThread extends Thread
                 implements ILocationApiManagerListener, IActivityUpdateListener, ILocationUpdateListener {
    private static final Logger Log = LoggerFactory.getLogger(LocationThread.class);

    private IActivityUpdateHandler  activityUpdateHandler;
    private Context                 context;
    private IDataAccess             dataAccess;
    private Handler                 handler;
    private boolean                 hasPlayServicesApi;
    private ILocationApiManager     locationApiManager;
    private ILocationSendHandler    locationSendHandler;
    private ILocationUpdateHandler  locationUpdateHandler;
    /**
     * Set by signalStop under this object's lock and read by run under the same lock. This lets a
     * stop requested before the handler existed still take effect.
     */
    private boolean                 stopRequested;

    //
    // Constructor
    //

    LocationThread(Context context, IDataAccess dataAccess, boolean hasPlayServicesApi) {
        this.context = context;
        this.dataAccess = dataAccess;
        this.hasPlayServicesApi = hasPlayServicesApi;
    }

    //
    // Private Methods
    //

    private void initThread() {
        int trackingState;

        Log.debug("Initializing thread");
        // Runs on the looper thread as a posted message. This thread is passed in as the manager's
        // listener, and its callbacks forward to the handlers built here.
        locationApiManager = new LocationApiManager(context, 20000,
            LocationService.class, this, hasPlayServicesApi);
        locationUpdateHandler = new LocationUpdateHandler(this, context, dataAccess);
        activityUpdateHandler = new ActivityUpdateHandler(this, context);
        locationSendHandler = new LocationSendHandler(context, dataAccess, new SystemTimeProvider(context));

        // 0 = tracking enabled, 2 = paused until tracking should start
        trackingState = dataAccess.shouldBeTracking();
        if(trackingState == 0) {
            locationApiManager.connect();

        } else if(trackingState == 2) {
            locationApiManager.pause();
        }
    }

    private void stopThread() {
        locationApiManager.disconnect();
    }

    //
    // IActivityUpdateListener Implementation
    //

    @Override
    public void activityUpdate(ActivityUpdate activityUpdate) {
        // Activity results go to the location update handler, not to the sender.
        locationUpdateHandler.activityUpdate(activityUpdate);
    }

    //
    // ILocationApiManagerListener Implementation
    //

    @Override
    public void disableLocationUpdates() {
        locationApiManager.disableLocationUpdates();
    }

    @Override
    public void enableLocationUpdates(boolean highAccuracy) {
        locationApiManager.enableLocationUpdates(highAccuracy);
    }

    /**
     * Called from the service's thread. It returns false until initThread has created the manager.
     */
    boolean forcePingRateChange() {
        if(locationApiManager != null) {
            return locationApiManager.forcePingRateChange();
        }

        return false;
    }

    @Override
    public Location getLastKnownLocation(long maxLocationAgeMillis) {
        return locationApiManager.getLastKnownLocation(maxLocationAgeMillis);
    }

    @Override
    public String getLocationModeSettings() {
        return locationApiManager.getLocationModeSettings();
    }

    @Override
    public boolean hasMotionDetectCapability() {
        return locationApiManager.hasMotionDetectCapability();
    }

    @Override
    public boolean isGpsLocationEnabled() {
        return locationApiManager.isGpsLocationEnabled();
    }

    @Override
    public boolean isGpsLocationPermissionGranted() {
        return locationApiManager.isGpsLocationPermissionGranted();
    }

    @Override
    public boolean isNetworkLocationEnabled() {
        return locationApiManager.isNetworkLocationEnabled();
    }

    @Override
    public boolean isNetworkLocationPermissionGranted() { return locationApiManager.
        isNetworkLocationPermissionGranted(); }

    @Override
    public void onApiConnected() {
        activityUpdateHandler.init();
        locationUpdateHandler.init();
    }

    @Override
    public void onLocationDisabled() {
        dataAccess.submitEventData(EventData.createLocationDisabledEvent(), true);
    }

    @Override
    public void onLocationTimeout() {
        // Each flag is true only when that provider is both enabled and permitted.
        dataAccess.submitEventData(EventData.createLocationNotAvailableEvent(
            locationApiManager.isGpsLocationEnabled() && locationApiManager.isGpsLocationPermissionGranted(),
            locationApiManager.isNetworkLocationEnabled() && locationApiManager.isNetworkLocationPermissionGranted()), true);
    }

    //
    // ILocationUpdateListener Implementation
    //

    @Override
    public void onLocationUpdate(Location location, double speedMph, boolean locationCorrelationValue, int heading,
                                 ActivityUpdate activityUpdate) {
        locationSendHandler.send(location, speedMph, locationCorrelationValue, heading, activityUpdate);
    }

    //
    // Override Methods
    //

    @Override
    public void run() {
        Log.debug("Thread start");
        // The looper must be prepared before new Handler(), which binds to the calling thread's
        // looper.
        Looper.prepare();
        // Under the lock signalStop takes, so a stop asked for before the handler existed is
        // posted here, after initialization.
        synchronized (this) {
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initThread();
                }
            });
            if (stopRequested) {
                signalStop();
            }
        }
        Log.debug("Entering handler loop");
        // Blocks until the posted stop runnable quits the looper.
        Looper.loop();
        Log.debug("Exiting handler loop");
    }

    //
    // Public Methods
    //

    public void dispatchIntents(final Intent intent) {
        // The handler is null until run creates it. In that case nothing will run the runnable, so
        // the wake lock is released right away.
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int trackingState;

                    try {
                        if(intent != null) {
                            String action = intent.getAction();
                            if(action != null) {
                                if(action.equals("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE")) {
                                    activityUpdateHandler.processActivityUpdate(intent);
                                } else if(action.equals("com.sollaren.customappbuilder.location.LOCATION_UPDATE")) {
                                    locationUpdateHandler.processLocationUpdate(intent);
                                } else if(action.equals("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK")) {
                                    // Process the monitor tick only if tracking enabled
                                    trackingState = dataAccess.shouldBeTracking();
                                    if(trackingState == 0) {
                                        try {
                                            locationApiManager.processMonitorTick();
                                            activityUpdateHandler.processMonitorTick();
                                            locationUpdateHandler.processMonitorTick();
                                        } finally {
                                            // Schedule the next tick
                                            if(Build.VERSION.SDK_INT >= 22) {
                                                // The finally clause reschedules the next tick alarm
                                                // even when tick processing throws, but only on API
                                                // level 22 and above.
                                                locationApiManager.startMonitorTickAlarm();
                                            }
                                        }
                                    } else if(trackingState == 2) {
                                        locationApiManager.pause();
                                    }
                                } else if(action.equals("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK")) {
                                    trackingState = dataAccess.shouldBeTracking();
                                    // State 2 means tracking has not begun, so another schedule
                                    // tick is set. State 0 resumes the paused manager.
                                    if(trackingState == 2) {
                                        // Not tracking yet, schedule another schedule tick
                                        if(Build.VERSION.SDK_INT >= 22) {
                                            locationApiManager.startScheduleTickAlarm();
                                        }
                                    } else if(trackingState == 0) {
                                        // It is time
                                        locationApiManager.resume();
                                    }
                                } else if(action.equals("com.sollaren.customappbuilder.location.FORCE_PING_RATE_CHANGE")) {
                                    // Reinitializing the location update handler applies the new
                                    // ping rate.
                                    locationUpdateHandler.init();
                                } else {
                                    Log.error("Unknown action");
                                }
                            } else {
                                Log.error("Null intent action");
                            }
                        } else {
                            Log.error("Null intent");
                        }
                    } finally {
                        // Releases the wake lock taken in LocationService.onStartCommand on every
                        // path, including unknown actions and exceptions.
                        WakeLocks.releaseLocationServiceWakeLock(context);
                    }
                }
            });
        } else {
            Log.debug("Null handler");
            WakeLocks.releaseLocationServiceWakeLock(context);
        }
    }

    /**
     * Synchronized with the block in run, so either this posts the stop or run sees stopRequested
     * and calls this again.
     */
    public synchronized void signalStop() {
        Log.debug("Stopping thread");
        // Stop runs on the looper thread after any intents already queued. If run() has not
        // created the handler yet, run() posts it once the handler exists.
        stopRequested = true;
        if(handler != null) {
            // Posted after any queued intents, so those run first. stopThread disconnects before
            // the looper quits.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopThread();
                    Looper.myLooper().quit();
                }
            });
        }
    }
}
