/*
 * Setters fill a fix field by field, and only the time, the coordinates and DebugInfo are read
 * back. Alongside the position, each fix records battery, activity, signal strength and network
 * state, a sequence number and free-form DebugInfo entries. toDebugSafeString gives a one-line log
 * form and passes each coordinate through SanitizedLocationUtility.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;

import org.joda.time.DateTime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One location fix as sent to the server, with the device state at the time of the fix.
 */
public class LocationData extends BaseModel {
    /**
     * Shown instead of a coordinate where coordinates must not be logged.
     */
    public static final String LOCATION_MASK_TEXT = "***";

    private DateTime UserTime;
    private int SeqValue;
    private double Latitude;
    private double Longitude;
    private double SpeedMph;
    /**
     * Heading and LocationAccuracyFt are shorts and BatteryLevel is a byte, so callers must narrow
     * their values. A byte holds -128 to 127, and a short holds up to 32767.
     */
    private short Heading;
    private int AltitudeFt;
    private short LocationAccuracyFt;
    private String LocationProvider;
    private BatteryStatusType BatteryStatus;
    private byte BatteryLevel;
    private ActivityStateType ActivityState;
    private int ActivityConfidence;
    private short RSSI;
    private boolean NetworkConnected;
    /**
     * Created empty, so callers can add entries through getDebugInfo without a null check. The
     * getter returns this same map, so any changes show up in toDebugSafeString.
     */
    private Map<String, String> DebugInfo = new HashMap<>();

    public DateTime getUserTime() {
        return UserTime;
    }

    public void setUserTime(DateTime userTime) {
        UserTime = userTime;
    }

    public void setSeqValue(int seqValue) {
        SeqValue = seqValue;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public void setSpeedMph(double speedMph) {
        SpeedMph = speedMph;
    }

    public void setHeading(short heading) {
        Heading = heading;
    }

    public void setAltitudeFt(int altitudeFt) {
        AltitudeFt = altitudeFt;
    }

    public void setLocationAccuracyFt(short locationAccuracyFt) {
        LocationAccuracyFt = locationAccuracyFt;
    }

    public void setLocationProvider(String locationProvider) {
        LocationProvider = locationProvider;
    }

    public void setBatteryStatus(BatteryStatusType batteryStatus) {
        BatteryStatus = batteryStatus;
    }

    public void setBatteryLevel(byte batteryLevel) {
        BatteryLevel = batteryLevel;
    }

    public void setActivityState(ActivityStateType activityState) {
        ActivityState = activityState;
    }

    public void setActivityConfidence(int activityConfidence) {
        ActivityConfidence = activityConfidence;
    }

    public void setRSSI(short rssi) {
        RSSI = rssi;
    }

    public void setNetworkConnected(boolean networkConnected) {
        NetworkConnected = networkConnected;
    }

    public Map<String, String> getDebugInfo() {
        return DebugInfo;
    }

    /**
     * Like toString, with the coordinates masked outside internal builds.
     */
    public String toDebugSafeString() {
        // Locale.US keeps a decimal point in spd whatever the device locale, rounded to one place,
        // so 12.345 prints as 12.3. Null fields such as UserTime print as "null". %d accepts the
        // short, byte and int fields alike. DebugInfo prints through the map's toString, for
        // example {src=fused}.
        return String.format(Locale.US, "[%d %s %s,%s spd=%.1f hdg=%d alt=%d acc=%d %s bat=%s/%d act=%s/%d rssi=%d net=%b %s]",
                SeqValue, UserTime, SanitizedLocationUtility.sanitizeLatLong(Latitude),
                SanitizedLocationUtility.sanitizeLatLong(Longitude), SpeedMph, Heading, AltitudeFt,
                LocationAccuracyFt, LocationProvider, BatteryStatus, BatteryLevel, ActivityState,
                ActivityConfidence, RSSI, NetworkConnected, DebugInfo);
    }
}
