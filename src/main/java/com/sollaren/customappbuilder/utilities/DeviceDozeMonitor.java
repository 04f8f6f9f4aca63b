/*
 * Logs the device's deep and light doze transitions and posts a notification when deep doze ends.
 * One receiver instance is registered through start for the two idle-mode change broadcasts. Each
 * broadcast reads the current PowerManager state through the stored application context, records a
 * start or stop time for the matching doze kind, and writes one warning line with the times and
 * the formatted length. start must run before any broadcast arrives, because the status lookup
 * uses the context it stores; stop unregisters the receiver.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.sollaren.federal.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDozeMonitor extends BroadcastReceiver {
    private static final Logger  Log                               = LoggerFactory.getLogger (DeviceDozeMonitor.class);

    private static final String ACTION_DEVICE_IDLE_MODE_CHANGED       = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
    private static final String ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED";

    private static DeviceDozeMonitor instance = null;

    private boolean               started;
    /**
     * Start and stop times per doze kind. Entering a doze clears the stop, so an ongoing doze has
     * a null stop time.
     */
    private DateTime              deepDozeStart;
    private DateTime              deepDozeStop;
    private Context               context;
    private DateTime              lightDozeStart;
    private DateTime              lightDozeStop;

    /**
     * Fixed to the US locale, so month and AM/PM text stay the same whatever the device language.
     */
    private final DateTimeFormatter dtf                               = DateTimeFormat.forPattern("MM/dd/yyyy h:mm:ss a").withLocale(Locale.US);
    /**
     * Prints hours, minutes and seconds, including zeros, and drops milliseconds. For example, a
     * period of one hour and five seconds prints as "1 hr 0 mins 5 secs".
     */
    private final PeriodFormatter   ptf                               = new PeriodFormatterBuilder ().printZeroAlways ()
            .appendHours ()   .appendSuffix (" hr", " hrs" )
            .appendSeparator(" ")
            .appendMinutes () .appendSuffix (" min", " mins")
            .appendSeparator(" ")
            .appendSeconds () .appendSuffix (" sec", " secs")
            .toFormatter ();

    private DeviceDozeMonitor () {
        started = false;
    }

    public static synchronized DeviceDozeMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceDozeMonitor();
        }

        return instance;
    }

    /**
     * Takes a snapshot of the current power state. If the power service is unavailable, every flag
     * stays false.
     */
    private PowerManagerStatus getPowerManagerStatus() {
        PowerManagerStatus status = new PowerManagerStatus();
        PowerManager pm           = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            status.isDeviceIdleMode               = pm.isDeviceIdleMode();
            status.isLightDeviceIdleMode          = isLightDeviceIdleMode (pm);
            status.isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations("com.sollaren.federal");
        }

        return status;
    }

    /**
     * Returns false when pm is null or the reflective call fails, and logs the failure.
     * getDeclaredMethod only finds a method declared on pm's own runtime class.
     */
    public boolean isLightDeviceIdleMode (PowerManager pm) {
        boolean result = false;

        if (pm != null) {
            try {
                // Not part of the public API, so it is looked up by reflection
                Method isLightDeviceIdleMode = pm.getClass().getDeclaredMethod("isLightDeviceIdleMode");
                result = (boolean) isLightDeviceIdleMode.invoke (pm);

            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                Log.error("isLightDeviceIdleMode(): ", e);
            }
        }

        return result;
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        // Returns early unless Utilities.validateIntentAction accepts the intent for one of the
        // two doze actions.
        if (!Utilities.validateIntentAction (intent, null, new String[]{ACTION_DEVICE_IDLE_MODE_CHANGED,
                                                                        ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED})) {
            return;
        }

        PowerManagerStatus powerManagerStatus = getPowerManagerStatus ();
        // The action decides which doze kind this broadcast is about. Whether the device is dozing
        // comes from the live PowerManager state for that kind, not from the intent.
        boolean            deep               = intent.getAction ().equals (ACTION_DEVICE_IDLE_MODE_CHANGED);
        boolean            dozing             = deep ? powerManagerStatus.isDeviceIdleMode : powerManagerStatus.isLightDeviceIdleMode;

        if (dozing) {
            if (deep) {
                deepDozeStart = DateTime.now();
                deepDozeStop  = null;
            }
            else {
                lightDozeStart = DateTime.now();
                lightDozeStop  = null;
            }
        }
        else {
            if (deep) {
                // Leaving a doze only sets the stop time. The start time from the last entry is
                // kept, so the length spans the whole doze.
                deepDozeStop  = DateTime.now();
            }
            else {
                lightDozeStop = DateTime.now();
            }
        }

        // PeriodType.time keeps the length in hours, minutes and seconds with no days. Joda reads
        // a null instant as now; while dozing the stop is null, but the length is printed as "N/A"
        // anyway.
        Period length          = new Period(deep ? deepDozeStart : lightDozeStart, deep ? deepDozeStop : lightDozeStop, PeriodType.time ());
        String lengthString    = ptf.print (length);

        Log.warn ("Dozing: {} Type: {} Start: {} Stop: {} Length: {} IgnBatOpt: {} Action: {}",
                  dozing,
                  deep ? "Deep" : "Light",
                  dtf.print (deep ? deepDozeStart : lightDozeStart),
                  dozing ? "N/A" : dtf.print (deep ? deepDozeStop : lightDozeStop),
                  dozing ? "N/A" : lengthString,
                  powerManagerStatus.isIgnoringBatteryOptimizations,
                  intent.getAction ());

        // Only the end of a deep doze posts a notification, and it is timestamped with
        // deepDozeStop.
        if (deep && !dozing) {
            NotificationMgr.createNotification (context,
                                                1004,
                                                context.getString(R.string.app_name),
                                                context.getString(R.string.doze_message1),
                                                context.getString(R.string.doze_message2),
                                                true, false, true, deepDozeStop.getMillis (), true,
                                                "cab_low_importance_channel",
                                                null);
        }
    }

    /**
     * Repeated calls while started do nothing. The receiver is registered on the application context,
     * which is also kept for later lookups.
     */
    public void start (Context context) {
        if (!started) {
            Log.debug ("Starting device doze monitor");

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction (ACTION_DEVICE_IDLE_MODE_CHANGED);
            intentFilter.addAction (ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED);
            
            context.getApplicationContext ().registerReceiver (this, intentFilter);

            // The same application context is used later by stop to unregister, which has to match
            // the context the receiver was registered on.
            this.context = context.getApplicationContext ();
            started      = true;
        }
    }

    public void stop () {
        // When start never ran or stop already ran, nothing happens.
        if (started) {
            Log.debug ("Stopping device doze monitor");
            context.unregisterReceiver (this);
            started = false;
        }
    }

    /**
     * Plain holder for one status snapshot; the flags default to false when the power service is
     * missing.
     */
    private static class PowerManagerStatus {
        private boolean isDeviceIdleMode;
        private boolean isIgnoringBatteryOptimizations;
        private boolean isLightDeviceIdleMode;
    }
}
