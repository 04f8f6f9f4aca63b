/*
 * Builds event records that serialize through BaseModel's Gson. Each static factory stamps the
 * current device time and an event type, then fills only what that type needs: a position for app
 * startup, nothing more for location disabled, and a map of provider flags for location not
 * available. Fields a factory leaves unset stay null, and Gson leaves null fields out of the JSON
 * by default.
 */
package com.sollaren.customappbuilder.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class EventData extends BaseModel {

    /**
     * Numeric codes written as EventType. Each factory uses a different one, so the three values
     * must stay distinct.
     */
    public static int EVENT_TYPE_APP_STARTUP = 3;
    public static int EVENT_TYPE_LOCATION_DISABLED = 1;
    public static int EVENT_TYPE_LOCATION_NOT_AVAILABLE = 2;

    public static String PARAMETER_GPS_ENABLED = "GPSEnabled";
    public static String PARAMETER_NETWORK_ENABLED = "NetworkEnabled";

    @SerializedName("EventType")
    private int eventType;
    @SerializedName("Location")
    private Position location;
    @SerializedName("Parameters")
    private Map<String, String> parameters;
    /**
     * Written through the ISODateTimeTypeAdapter that BaseModel registers for Joda DateTime.
     */
    @SerializedName("Usertime")
    private DateTime userTime;

    public static EventData createAppStartupEvent(android.location.Location location) {

        EventData eventData = new EventData();
        eventData.userTime = DateTime.now();
        eventData.eventType = EVENT_TYPE_APP_STARTUP;

        // A null location leaves Location null, so the JSON carries no position instead of zero
        // coordinates.
        if (location != null) {
            eventData.location = new Position();
            eventData.location.setLatitude(location.getLatitude());
            eventData.location.setLongitude(location.getLongitude());
        }

        return eventData;
    }

    public static EventData createLocationDisabledEvent() {

        EventData eventData = new EventData();
        eventData.userTime = DateTime.now();
        eventData.eventType = EVENT_TYPE_LOCATION_DISABLED;

        return eventData;
    }

    public static EventData createLocationNotAvailableEvent(boolean gpsEnabled, boolean networkEnabled) {

        EventData eventData = new EventData();
        eventData.userTime = DateTime.now();
        eventData.eventType = EVENT_TYPE_LOCATION_NOT_AVAILABLE;
        // The flags are stored as the strings "1" and "0". For example, GPS on and network off
        // give GPSEnabled=1 and NetworkEnabled=0.
        eventData.parameters = new HashMap<>(2);
        eventData.parameters.put(PARAMETER_GPS_ENABLED, (gpsEnabled ? "1" : "0"));
        eventData.parameters.put(PARAMETER_NETWORK_ENABLED, (networkEnabled ? "1" : "0"));

        return eventData;
    }

    public int getEventType() {
        return eventType;
    }

    public Position getLocation() {
        return location;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public DateTime getUserTime() {
        return userTime;
    }

    @NonNull
    @Override
    public String toString() {
        return "EventData{" +
                "userTime=" + userTime +
                ", eventType=" + eventType +
                ", parameters=" + parameters +
                ", location=" + location +
                '}';
    }
}
