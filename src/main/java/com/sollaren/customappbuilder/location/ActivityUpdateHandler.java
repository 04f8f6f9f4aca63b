package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards only moving activity updates to the listener, and sends one synthetic STILL update once
 * forwarded updates have stopped for the timeout period.
 */
public class ActivityUpdateHandler implements IActivityUpdateHandler {
    private final static Logger Log = LoggerFactory.getLogger(ActivityUpdateHandler.class);

    // how often to request activity updates
    public final static int ACTIVITY_INTERVAL = 20000;

    // ignore updates if confidence lower than threshold
    private static final int ACTIVITY_CONFIDENCE_THRESHOLD = 50;

    // timeout if no activity updates from API received within this period of time
    private final static long ACTIVITY_UPDATE_TIMEOUT = 5 * 60 * 1000;

    /**
     * Zero means nothing is awaiting a timeout, so the monitor tick does nothing.
     */
    private long lastActivityUpdateAt;

    private int lastMovingActivityType;

    private IActivityUpdateListener activityUpdateListener;

    private final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withLocale(Locale.US);

    private Context context;

    ActivityUpdateHandler(IActivityUpdateListener activityUpdateListener, Context context) {

        this.lastActivityUpdateAt = 0;
        // Starts as ON_FOOT so accelerometer updates arriving before any moving API update still
        // get a moving type.
        this.lastMovingActivityType = DetectedActivity.ON_FOOT;

        this.activityUpdateListener = activityUpdateListener;
        this.context = context;

    }

    // sends activity update to listener
    // tilting / unknown, low confidence and non-moving updates are not sent
    private void setActivity(ActivityUpdate activity) {

        // for API activity updates
        if (activity.getMethod() == ActivityUpdate.METHOD_ACTIVITY_RECOGNITION_API) {
            // if activity is moving, record activity type for determining movement type if accelerometer update (no activity type given)
            if (activity.isMoving()) {
                lastMovingActivityType = activity.getType();
            }
        } else {
            // for accelerometer updates, no activity type given - set to last API moving activity type
            activity.setType(lastMovingActivityType);
        }

        Log.debug("A: {} {}% {}", activity.getName(), activity.getConfidence(), activity.getMethod());

        // ignore activity updates that indicate tilting or unknown
        if (activity.getType() == DetectedActivity.TILTING ||
                activity.getType() == DetectedActivity.UNKNOWN) {
            Log.error("Rejecting activity: {}", activity.getName());
            return;
        }

        // for initial accelerometer movement, notify listener regardless of confidence, otherwise only notify if confidence is high enough
        if (activity.isInitialMovementDetect()) {
            activityUpdateListener.activityUpdate(activity);
            lastActivityUpdateAt = SystemClock.elapsedRealtime();
        } else {
            // reject activity updates with low confidence
            if (activity.getConfidence() < ACTIVITY_CONFIDENCE_THRESHOLD) {
                Log.error("Rejecting activity update - confidence {} < {}", activity.getConfidence(), ACTIVITY_CONFIDENCE_THRESHOLD);
                return;
            }

            // Non-moving updates such as STILL are dropped and do not refresh
            // lastActivityUpdateAt, so the timeout keeps running toward a synthetic STILL.
            if (activity.isMoving()) {
                activityUpdateListener.activityUpdate(activity);
                lastActivityUpdateAt = SystemClock.elapsedRealtime();
            }
        }
    }

    @Override
    public void init() {
        return;
    }

    // processes activity update intent, generating activity update
    @Override
    public void processActivityUpdate(Intent intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) {
            Log.error("Empty activity intent detected");
            return;
        }

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        DetectedActivity da = result.getMostProbableActivity();
        // Intents without the extra are treated as API updates.
        int method = intent.getIntExtra(ActivityUpdate.ACTIVITY_METHOD, ActivityUpdate.METHOD_ACTIVITY_RECOGNITION_API);
        ActivityUpdate activity = new ActivityUpdate(result.getTime(), da.getType(), da.getConfidence(), method);
        setActivity(activity);
    }

    @Override
    public void processMonitorTick() {

        long now = SystemClock.elapsedRealtime();

        // send activity update if activity update hasn't been received in specified time
        if (lastActivityUpdateAt > 0) {
            // elapsedRealtime is monotonic, so wall-clock changes do not affect the age.
            long age = now - lastActivityUpdateAt;
            if (age > ACTIVITY_UPDATE_TIMEOUT) {
                Log.error("Activity update timeout - age {} > {}", age, ACTIVITY_UPDATE_TIMEOUT);
                init();

                // fake notify of still activity
                ActivityUpdate activity = new ActivityUpdate(System.currentTimeMillis(), DetectedActivity.STILL, 100, 0);
                activityUpdateListener.activityUpdate(activity);

                // Resetting to 0 sends the synthetic STILL once per silence instead of on every
                // tick.
                lastActivityUpdateAt = 0;
            }
        }

        return;
    }
}
