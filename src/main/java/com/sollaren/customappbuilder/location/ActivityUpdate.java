/*
 * Holds one detected activity as a mutable record: a timestamp, an activity type code from
 * DetectedActivity, a confidence and a detection method code. The no-argument form of isMoving
 * counts the vehicle, bicycle, foot, running and walking types as movement. The two-argument form
 * can only turn that answer into false, when a speed check is asked for and the speed is low.
 * typeToString turns type codes into the short labels that getName and toString use.
 */
package com.sollaren.customappbuilder.location;

import com.google.android.gms.location.DetectedActivity;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// represents an activity update
public class ActivityUpdate {
    // activity detection methods
    public static final String ACTIVITY_METHOD = "com.sollaren.customappbuilder.location.ACTIVITY_METHOD";
    /**
     * Method codes stored in the method field; the no-argument constructor stores 0, which matches
     * neither constant.
     */
    public static final int METHOD_ACTIVITY_RECOGNITION_API = 1;
    public static final int METHOD_ACCELEROMETER = 2;

    private final static Logger Log = LoggerFactory.getLogger(ActivityUpdate.class);

    // threshold speed for forcing not moving / not in vehicle status
    private final static double MOVEMENT_SPEED_THRESHOLD = 1.5;

    /**
     * Milliseconds since the epoch when built with the no-argument constructor; otherwise whatever
     * the caller passes.
     */
    private long timestamp;
    private int type;
    private int confidence;
    private int method;

    public ActivityUpdate(long timestamp, int type, int confidence, int method) {
        this.timestamp = timestamp;
        this.type = type;
        this.confidence = confidence;
        this.method = method;
    }

    /**
     * Defaults to a fully confident STILL update stamped now; method 0 makes
     * isInitialMovementDetect false.
     */
    public ActivityUpdate() {
        this.timestamp = System.currentTimeMillis();
        this.type = DetectedActivity.STILL;
        this.confidence = 100;
        this.method = 0;
    }

    public int getConfidence() {
        return confidence;
    }

    public int getMethod() {
        return method;
    }

    public String getName() {
        return typeToString(this.type);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getType() {
        return this.type;
    }

    // return true for initial movement detect from the accelerometer (zero confidence)
    public boolean isInitialMovementDetect() {
        return (method == ActivityUpdate.METHOD_ACCELEROMETER && confidence == 0);
    }

    public boolean isMoving() {
        return (type == DetectedActivity.IN_VEHICLE ||
                type == DetectedActivity.ON_BICYCLE ||
                type == DetectedActivity.ON_FOOT ||
                type == DetectedActivity.RUNNING ||
                type == DetectedActivity.WALKING);
    }

    // returns false if speed is <= MOVEMENT_SPEED_THRESHOLD and speed is checked, otherwise whether the current type is moving
    public boolean isMoving(double speedMetersPerSecond, boolean speedChange) {
        boolean result;
        // Speed can only downgrade the type-based result, never turn a non-moving type into
        // moving.
        result = isMoving();

        // if speed is below threshold, activity is not moving / not in vehicle
        if (speedChange && speedMetersPerSecond <= MOVEMENT_SPEED_THRESHOLD) {
            Log.debug("Activity speed {} < {} - forcing not moving", speedMetersPerSecond, MOVEMENT_SPEED_THRESHOLD);
            result = false;
        }

        return result;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Locale.US keeps the number formatting the same whatever the device locale is.
        return String.format(Locale.US, "Time: %d Name: %s Confidence: %d Method: %d", timestamp, getName(), confidence, method);
    }

    public static String typeToString(int activityType) {
        switch (activityType) {
            case DetectedActivity.ON_BICYCLE:
                return "Bicycle";

            case DetectedActivity.ON_FOOT:
                return "Foot";

            case DetectedActivity.RUNNING:
                return "Running";

            case DetectedActivity.STILL:
                return "Still";

            case DetectedActivity.TILTING:
                return "Tilting";

            case DetectedActivity.IN_VEHICLE:
                return "Vehicle";

            case DetectedActivity.WALKING:
                return "Walking";

            // Any code not matched above, DetectedActivity.UNKNOWN included, falls through to this
            // label.
            default:
                return "Unknown";
        }
    }
}
