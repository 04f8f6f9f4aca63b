/*
 * Detects device movement from the accelerometer in timed windows and reports sustained movement
 * to an ISensorMotionListener. start() resets the per-window state and registers for sensor
 * events. onSensorChanged() measures the change between readings and ends the window once its span
 * passes the duration. At the end of each window it raises or lowers an instance count that is
 * kept between windows. Callers start each window themselves and may call monitorDuration()
 * periodically to end windows that never get enough events; abort() ends a window and clears the
 * instance count.
 */
package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorMonitor implements SensorEventListener {
    private static final Logger Log = LoggerFactory.getLogger(SensorMonitor.class);
    /**
     * Readings above FORCE_THRESHOLD needed in one window to count it as moving; with 1, a single
     * reading is enough.
     */
    private static final int MOTION_THRESHOLD = 1;
    /**
     * Upper bound on motionInstanceCounter; reaching it triggers onMotion(100).
     */
    private static final int MOTION_INSTANCE_THRESHOLD = 6;
    private static final float FORCE_THRESHOLD = 1.0f;

    private Context context;

    private SensorManager sensorManager;
    private Sensor sensor;

    private long startedAt;
    private long monitorDuration;
    /**
     * now, firstUpdate and lastUpdate hold event timestamps in nanoseconds, unlike startedAt and
     * monitorDuration, which are in milliseconds.
     */
    private long now, timeDiff, firstUpdate, lastUpdate;
    private float x, y, z, lastX, lastY, lastZ, force;
    /**
     * motionCounter is reset by each start(). motionInstanceCounter is changed only at window end
     * or by stop(true), so it tracks the run of moving windows.
     */
    private int motionCounter, motionInstanceCounter;
    private ISensorMotionListener sensorMotionListener;
    private boolean acceptSensorChanges;

    public SensorMonitor(Context context, ISensorMotionListener sensorMotionListener) {
        this.context = context;

        now = 0;
        timeDiff = 0;
        firstUpdate = 0;
        lastUpdate = 0;
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
        lastX = 0.0f;
        lastY = 0.0f;
        lastZ = 0.0f;
        force = 0.0f;
        motionCounter = 0;
        motionInstanceCounter = 0;
        this.sensorMotionListener = sensorMotionListener;
        acceptSensorChanges = false;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void abort() {
        Log.debug("Aborting motion check");
        stop(true);
    }

    public void monitorDuration() {
        if (acceptSensorChanges) {
            Log.debug("Monitoring motion check duration");
            // Times out at 1.5 times the window, e.g. a 5000 ms duration gives up after more than
            // 7500 ms since start(), and the window is then counted as one without motion.
            if (SystemClock.elapsedRealtime() - startedAt > (monitorDuration * 1.5)) {
                Log.debug("Motion check duration timeout");
                stop(false);
                if (motionInstanceCounter > 0) {
                    motionInstanceCounter--;
                }
                Log.debug("Monitor duration complete - motion not detected - instance:{}", motionInstanceCounter);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (acceptSensorChanges) {
            now = event.timestamp;
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            // start() zeroes lastUpdate, so the first reading of a window only becomes the
            // baseline and is never measured.
            if (lastUpdate == 0) {
                firstUpdate = now;
                lastUpdate = now;

                lastX = x;
                lastY = y;
                lastZ = z;
            } else {
                timeDiff = now - lastUpdate;

                // Readings whose timestamp does not advance are skipped, and the baseline is left
                // unchanged.
                if (timeDiff > 0) {
                    // Compares the sum of the axes, so opposite changes cancel: x rising by 2
                    // while y falls by 2 gives a force of 0.
                    force = Math.abs(x + y + z - lastX - lastY - lastZ);

                    if (Float.compare(force, FORCE_THRESHOLD) > 0) {
                        Log.debug("Motion detected");

                        motionCounter++;

                        if (motionCounter == MOTION_THRESHOLD) {
                            Log.debug("Motion detected threshold achieved: {}", MOTION_THRESHOLD);

                            // Zeroing firstUpdate makes the span below equal to the raw event
                            // timestamp in ms, so the window normally closes on this same reading:
                            // a timestamp of 3,600,000,000,000 ns gives 3,600,000 ms, far above a
                            // 5000 ms duration.
                            firstUpdate = 0;
                        }
                    }

                    lastX = x;
                    lastY = y;
                    lastZ = z;

                    lastUpdate = now;

                    // Divides the nanosecond span by 1,000,000 to get ms before comparing with
                    // monitorDuration.
                    if ((lastUpdate - firstUpdate) / 1000000 > monitorDuration) {
                        stop(false);

                        if (motionCounter >= MOTION_THRESHOLD) {
                            // Consecutive moving windows take the count through 1, 2, ..., 6. The
                            // first gives onMotion(0), counts 2 to 5 give no callback, and every
                            // moving window from the sixth on gives onMotion(100), since the count
                            // stays at 6.
                            if (motionInstanceCounter < MOTION_INSTANCE_THRESHOLD) {
                                motionInstanceCounter++;
                            }
                            Log.debug("Monitor duration complete - motion detected - instance:{}", motionInstanceCounter);
                            if (motionInstanceCounter == 1) {
                                sensorMotionListener.onMotion(0);
                            } else {
                                if (motionInstanceCounter >= MOTION_INSTANCE_THRESHOLD) {
                                    sensorMotionListener.onMotion(100);
                                }
                            }
                        } else {
                            // Each still window lowers the count by one, never below zero, so five
                            // still windows after reaching 6 bring it to 1.
                            if (motionInstanceCounter > 0) {
                                motionInstanceCounter--;
                            }
                            Log.debug("Monitor duration complete - motion not detected - instance:{}", motionInstanceCounter);
                        }
                    }
                }
            }
        }
    }

    public void start(long monitorDuration) {
        Log.debug("Starting motion check - duration:{}", monitorDuration);
        this.monitorDuration = monitorDuration; //in milliseconds
        lastUpdate = 0;
        motionCounter = 0;
        acceptSensorChanges = true;
        startedAt = SystemClock.elapsedRealtime();
        // Registration comes after the state is reset, so the first event of the window always
        // sees a lastUpdate of 0.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop(boolean reset) {
        Log.debug("Stopping motion check");
        // With the flag cleared, any event already queued before unregistering is ignored by
        // onSensorChanged().
        acceptSensorChanges=false;
        sensorManager.unregisterListener(this);
        if(reset) motionInstanceCounter=0;
    }
}
