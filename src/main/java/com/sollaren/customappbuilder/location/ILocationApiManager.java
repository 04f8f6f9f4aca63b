/*
 * Contract over the platform location services. It covers connecting and disconnecting, pausing
 * and resuming, and switching updates on for GPS or network. It also reads the last fix within a
 * maximum age, reports provider settings and permissions, and starts the monitor and schedule tick
 * alarms.
 */
package com.sollaren.customappbuilder.location;

import android.location.Location;

public interface ILocationApiManager {
    void connect();

    void disableLocationUpdates();

    void disconnect();

    void enableLocationUpdates(boolean isGps);

    boolean forcePingRateChange();

    Location getLastKnownLocation(long safeMaxLocationAgeMs);

    String getLocationModeSettings();

    boolean hasMotionDetectCapability();

    boolean isGpsLocationEnabled();

    boolean isGpsLocationPermissionGranted();

    boolean isNetworkLocationEnabled();

    boolean isNetworkLocationPermissionGranted();

    void pause();

    void processMonitorTick();

    void resume();

    void startMonitorTickAlarm();

    void startScheduleTickAlarm();
}
