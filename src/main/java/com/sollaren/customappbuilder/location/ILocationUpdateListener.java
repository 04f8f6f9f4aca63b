/*
 * Queries and callbacks used while processing location. It switches updates on or off, reads the
 * last known fix, provider settings and permissions, and receives each processed fix or a timeout.
 */
package com.sollaren.customappbuilder.location;

import android.location.Location;

public interface ILocationUpdateListener {
    void disableLocationUpdates();

    void enableLocationUpdates(boolean highAccuracy);

    Location getLastKnownLocation(long maxLocationAgeMillis);

    String getLocationModeSettings();

    boolean hasMotionDetectCapability();

    boolean isGpsLocationEnabled();

    boolean isGpsLocationPermissionGranted();

    boolean isNetworkLocationEnabled();

    boolean isNetworkLocationPermissionGranted();

    void onLocationTimeout();

    void onLocationUpdate(Location location, double speedMph, boolean locationCorrelationValue, int heading,
                          ActivityUpdate activityUpdate);
}
