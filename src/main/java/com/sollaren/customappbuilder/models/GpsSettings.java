/*
 * Holds GPS settings: an enabled flag and a tracking schedule, serialized under IsEnabled and
 * TrackingSchedule.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

public class GpsSettings extends BaseModel {
    @SerializedName("IsEnabled")
    private boolean isEnabled;

    @SerializedName("TrackingSchedule")
    private TrackingSchedule trackingSchedule;

    public GpsSettings() {
        super();

        trackingSchedule = new TrackingSchedule();
    }

    public TrackingSchedule getTrackingSchedule() {
        return trackingSchedule;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Replaces the whole schedule with a fresh one, so earlier schedule settings are lost; an
     * interval of zero or below, such as -5, falls back to DEFAULT_TRACKING_INTERVAL.
     */
    public void setTrackingInterval(int interval) {
        trackingSchedule = new TrackingSchedule();
        trackingSchedule.setInterval(interval <= 0? TrackingSchedule.DEFAULT_TRACKING_INTERVAL : interval);
    }
}
