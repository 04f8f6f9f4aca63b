/*
 * Drives a service's location and motion inputs: fixes from LocationManager, activity recognition
 * through Google Play services, and accelerometer motion checks when the device has an
 * accelerometer. Each input reaches the service class through a PendingIntent with its own action.
 * connect() starts the activity client and arms the monitor-tick wake-up alarm.
 * processMonitorTick() retries a failed client connection, re-checks location settings and
 * permissions to post or clear one notification, runs the manual motion check, and restarts
 * everything once activity permission is granted. pause() swaps the monitor alarm for a slower
 * schedule alarm, and resume() swaps back; apisConnected gates alarm arming and firstAlarm picks
 * the first delay.
 */
package com.sollaren.customappbuilder.location;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.ActivityRecognition;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the client callbacks so the activity client reports to this object,
 * ISensorMotionListener so SensorMonitor can call onMotion, and GpsStatus.Listener for the
 * satellite events registered in enableLocationUpdates.
 */
public class LocationApiManager
implements ILocationApiManager, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ISensorMotionListener, GpsStatus.Listener {
    /**
     * Extra key under which onMotion stores the ActivityRecognitionResult it builds from
     * accelerometer motion.
     */
    private static final String EXTRA_ACTIVITY_RESULT =
        "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";
    /**
     * One minute; onConnectionFailed sets the retry time this far ahead, and the retry itself only
     * happens on a monitor tick at or after that time.
     */
    private static final long GOOGLE_API_CLIENT_RECONNECT_DELAY_MS = 1 * 60 * 1000L;
    // Duration passed to the sensor monitor for each manual motion check.
    private static final long MANUAL_MOTION_CHECK_DURATION_MS = 10 * 1000L;
    /**
     * Minimum gap between manual motion checks. With ticks every 5 s, a check started at T is
     * followed by monitorDuration calls at T+5 through T+25 s and a new check at T+30 s.
     */
    private static final long MANUAL_MOTION_CHECK_INTERVAL_MS = 30 * 1000L;
    /**
     * Monitor alarm timing: while firstAlarm is true the alarm fires 10 s after arming, and later
     * arms use 5 s. For example, connect at T fires at T+10 s, and re-arming then fires at T+15 s.
     */
    private static final int MONITOR_TICK_DELAY_MS = 10 * 1000;
    private static final int MONITOR_TICK_INTERVAL_MS = 5 * 1000;
    /**
     * Schedule alarm timing, armed by pause(): 30 s before the first tick and 30 s for each later
     * arm.
     */
    private static final int SCHEDULE_TICK_DELAY_MS = 30 * 1000;
    private static final int SCHEDULE_TICK_INTERVAL_MS = 30 * 1000;
    /**
     * States stored in lastLocationNotificationShown, one per branch of checkLocationModeSettings;
     * the values only need to differ from each other.
     */
    private static final int SHOW_GPS_LOCATION_DISABLED = 4;
    private static final int SHOW_LOCATION_DISABLED = 2;
    private static final int SHOW_LOCATION_PERMISSION_DISABLED = 1;
    private static final int SHOW_NETWORK_LOCATION_DISABLED = 3;
    private static final int SHOW_NOTHING = 0;

    private static final Logger Log = LoggerFactory.getLogger(LocationApiManager.class);

    private Context context;
    // Interval for requesting updates from the activity recognition API.
    private int activityInterval;
    /**
     * Created lazily by connectGoogleApiClient and set back to null by disconnectGoogleApiClient,
     * so null means no client exists.
     */
    private GoogleApiClient googleApiClient;
    private ILocationApiManagerListener locationApiManagerListener;
    private LocationManager locationManager;
    /**
     * Carries both the activity recognition API's updates and the results that onMotion builds and
     * sends itself.
     */
    private PendingIntent activityUpdatePendingIntent;
    /**
     * Registered for GPS or network fixes, and also used as the key to remove that registration.
     */
    private PendingIntent locationUpdatePendingIntent;
    /**
     * Fires monitor ticks; pause() cancels it and arms scheduleTickPendingIntent, and resume()
     * does the reverse.
     */
    private PendingIntent monitorTickPendingIntent;
    private PendingIntent scheduleTickPendingIntent;
    /**
     * Sent at once by forcePingRateChange rather than scheduled.
     */
    private PendingIntent forcePingRateChangePendingIntent;
    /**
     * Null when no accelerometer was found; every use is guarded by hasAccelerometer.
     */
    private SensorMonitor sensorMonitor;
    // Time the last manual motion check was started. A new check is started only
    // after MANUAL_MOTION_CHECK_INTERVAL_MS ms have passed.
    private long lastManualMotionCheckAt = 0;
    // Time at which to retry the client connection after a failed connection; 0 if no retry is pending.
    private long googleApiClientReconnectAt = 0;
    /**
     * Last notification state posted, so checkLocationModeSettings posts notification 1006 only
     * when the state changes, not on every tick.
     */
    private int lastLocationNotificationShown = SHOW_NOTHING;
    /**
     * Gate for startTickAlarm on API 22 and later: no alarm is armed while it is false. connect
     * sets it and disconnect clears it; pause forces it back to true after disconnecting so the
     * schedule alarm can be armed.
     */
    private boolean apisConnected = false;
    /**
     * Shared by both tick alarms. It is true after construction and after any cancelTickAlarm, so
     * the next arm uses the start delay. It is cleared after the first arm on API 22 and later.
     */
    private boolean firstAlarm = true;
    /**
     * Whether activity recognition through Play services is used at all; fixed at construction.
     */
    private boolean hasPlayServicesApi = false;
    /**
     * Set once by detectAccelerometer during construction.
     */
    private boolean hasAccelerometer = false;

    private final DateTimeFormatter dtf =
        DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withLocale(Locale.US);

    /**
     * Set when enableActivityUpdates lacked permission; processMonitorTick polls for the grant and
     * then restarts everything.
     */
    private boolean waitingForActivityRecognitionPermission = false;

    /**
     * intervalMs is the activity update interval, and serviceClass is the component every
     * PendingIntent starts. detectAccelerometer must run before the last statement because it sets
     * the hasAccelerometer flag that guards creating SensorMonitor.
     */
    LocationApiManager(Context c, int intervalMs, Class serviceClass,
        ILocationApiManagerListener listener, boolean playServices)
    {
        context = c;
        activityInterval = intervalMs;
        locationApiManagerListener = listener;
        hasPlayServicesApi = playServices;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        detectAccelerometer();

        // All five intents use request code 1 and the same service class; only their actions
        // differ, which is enough for Android to keep five separate PendingIntents.
        Intent intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE");
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this action and creates a
        // new one. The other four use flags 0 and reuse a match if one exists.
        activityUpdatePendingIntent =
            PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.LOCATION_UPDATE");
        locationUpdatePendingIntent =
            PendingIntent.getService(context, 1, intent, 0);

        intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK");
        monitorTickPendingIntent =
            PendingIntent.getService(context, 1, intent, 0);

        intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK");
        scheduleTickPendingIntent =
            PendingIntent.getService(context, 1, intent, 0);

        intent = new Intent(context, serviceClass);
        intent.setAction("com.sollaren.customappbuilder.location.FORCE_PING_RATE_CHANGE");
        forcePingRateChangePendingIntent =
            PendingIntent.getService(context, 1, intent, 0);

        if (hasAccelerometer)
            sensorMonitor = new SensorMonitor(c, this);
    }

    /**
     * Also resets firstAlarm, so the next start of either alarm uses its start delay rather than
     * its interval.
     */
    private void cancelTickAlarm(String name, PendingIntent pendingIntent) {
        Log.debug("Canceling alarm {}", name);
        AlarmManager alarmMgr = (AlarmManager)
            context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
        firstAlarm = true;
    }

    /**
     * The activity recognition runtime permission exists only from Android 10 (Q); on older
     * versions it is treated as granted.
     */
    private boolean checkActivityRecognitionPermission() {
        boolean permissionOk = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionOk = PermissionManager.checkPermission(context,
                "android.permission.ACTIVITY_RECOGNITION");
        }

        return permissionOk;
    }

    /**
     * Does nothing unless onConnectionFailed set a time. The value stays set until onConnected or
     * disconnectGoogleApiClient zeroes it, so every call past the deadline calls connect again.
     */
    private void checkGoogleApiClientReconnect() {
        if (googleApiClientReconnectAt > 0) {
            if (SystemClock.elapsedRealtime() >= googleApiClientReconnectAt) {
                connectGoogleApiClient();
            }
        }
    }

    /**
     * Branches are checked in priority order: a missing permission beats disabled providers, and
     * both providers off beats one off. A notification is built only when the state changed. For
     * example, GPS off on two ticks in a row posts once, and a later switch to network off posts
     * again with new text. Only the permission and both-off cases call the listener's
     * onLocationDisabled.
     */
    private void checkLocationModeSettings() {
        Resources resources = context.getResources();
        int androidVersion = Build.VERSION.SDK_INT;
        boolean networkLocationDisabled = !isNetworkLocationEnabled();
        boolean gpsLocationDisabled = !isGpsLocationEnabled();
        boolean gpsLocationPermissionDisabled = !isGpsLocationPermissionGranted();
        boolean networkLocationPermissionDisabled = !isNetworkLocationPermissionGranted();
        String contentText = null;
        String contentTitle = null;
        Intent intent = null;

        // Either permission missing, fine (GPS) or coarse (network), selects this branch.
        if (gpsLocationPermissionDisabled || networkLocationPermissionDisabled) {
            if (lastLocationNotificationShown != SHOW_LOCATION_PERMISSION_DISABLED) {
                lastLocationNotificationShown = SHOW_LOCATION_PERMISSION_DISABLED;

                if (networkLocationPermissionDisabled)
                    Log.error("checkLocationModeSettings(): Network location permission denied");

                if (gpsLocationPermissionDisabled)
                    Log.error("checkLocationModeSettings(): GPS location permission denied");

                contentTitle = resources.getString(R.string.location_permission_disabled);
                contentText = context.getString(R.string.enable_location_permission);
                // Targets this app's details screen in system settings, where its permissions can
                // be granted.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(uri);
                locationApiManagerListener.onLocationDisabled();
            }
        }
        else if (networkLocationDisabled && gpsLocationDisabled) {
            if (lastLocationNotificationShown != SHOW_LOCATION_DISABLED) {
                lastLocationNotificationShown = SHOW_LOCATION_DISABLED;
                Log.error("checkLocationModeSettings(): Location disabled");
                contentTitle = resources.getString(R.string.location_disabled);

                // Text depends on the Android version: M and later, KitKat up to M, and older.
                if (androidVersion >= Build.VERSION_CODES.M)
                    contentText = resources.getString(R.string.m_location_on);
                else if (androidVersion >= Build.VERSION_CODES.KITKAT)
                    contentText = resources.getString(R.string.kk_location_on);
                else
                    contentText = resources.getString(R.string.location_on);

                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                locationApiManagerListener.onLocationDisabled();
            }
        }
        else if (networkLocationDisabled) {
            if (lastLocationNotificationShown != SHOW_NETWORK_LOCATION_DISABLED) {
                lastLocationNotificationShown = SHOW_NETWORK_LOCATION_DISABLED;
                Log.error("checkLocationModeSettings(): Network location disabled");
                contentTitle = resources.getString(R.string.location_disabled);

                if (androidVersion >= Build.VERSION_CODES.M)
                    contentText = resources.getString(R.string.m_location_mode);
                else if (androidVersion >= Build.VERSION_CODES.KITKAT)
                    contentText = resources.getString(R.string.kk_location_mode);
                else
                    contentText = resources.getString(R.string.network_location_on);

                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }
        }
        else if (gpsLocationDisabled) {
            if (lastLocationNotificationShown != SHOW_GPS_LOCATION_DISABLED) {
                lastLocationNotificationShown = SHOW_GPS_LOCATION_DISABLED;
                Log.error("checkLocationModeSettings(): GPS location disabled");
                contentTitle = resources.getString(R.string.location_disabled);

                if (androidVersion >= Build.VERSION_CODES.M)
                    contentText = resources.getString(R.string.m_location_mode);
                else if (androidVersion >= Build.VERSION_CODES.KITKAT)
                    contentText = resources.getString(R.string.kk_location_mode);
                else
                    contentText = resources.getString(R.string.gps_location_on);

                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }
        }
        else {
            // Cancels notification 1006 only if a disabled state was last recorded, then records
            // SHOW_NOTHING so later ticks with everything enabled do nothing.
            if (lastLocationNotificationShown != SHOW_NOTHING) {
                Log.debug("checkLocationModeSettings(): GPS and network location enabled and permission granted");
                NotificationMgr.cancelNotification(context, 1006);
            }

            lastLocationNotificationShown = SHOW_NOTHING;
        }

        // intent stays null when the state is unchanged, so posting only happens on transitions.
        // Every branch uses id 1006, the same id the enabled branch cancels.
        if (intent != null) {
            NotificationMgr.createNotification(
                context,
                1006,
                contentTitle,
                contentText,
                null,
                true,
                false,
                false,
                -1L,
                true,
                "cab_high_importance_channel",
                intent
            );
        }
    }

    /**
     * Builds the client only once and reuses it on retries. connect() is asynchronous: the result
     * arrives later at onConnected or onConnectionFailed. An IllegalStateException tears the
     * client down, which also clears any pending retry time.
     */
    private void connectGoogleApiClient() {
        Log.debug("Connecting Google API client");

        try {
            if (googleApiClient == null) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
                builder.addApi(ActivityRecognition.API);
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);
                googleApiClient = builder.build();
            }

            googleApiClient.connect();
        }
        catch (IllegalStateException e) {
            Log.error("connectGoogleApiClient(): ", e);
            disconnectGoogleApiClient();
        }
    }

    /**
     * Logs every sensor for diagnostics. Only an accelerometer sets hasAccelerometer; the
     * significant-motion type is only logged.
     */
    private void detectAccelerometer() {
        SensorManager sensorManager =
            (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        Log.debug("Sensors available (Signification Motion Type={}):",
            Sensor.TYPE_SIGNIFICANT_MOTION);

        for (Sensor sensor : deviceSensors) {
            Log.debug("Sensor Type: {} Name: {}", sensor.getType(), sensor.getName());

            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                hasAccelerometer = true;
        }
    }

    /**
     * Removes the activity registration tied to activityUpdatePendingIntent and logs failures so
     * callers continue. Always clears the waiting flag, so a disconnect also stops
     * processMonitorTick's permission polling.
     */
    private void disableActivityUpdates() {
        Log.debug("Disabling activity updates");

        if (checkActivityRecognitionPermission()) {
            try {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityUpdatePendingIntent);
            }
            catch (IllegalStateException e) {
                Log.error("disableActivityUpdates(): ", e);
            }
        }
        else
            Log.error("disableActivityUpdates(): Activity recognition permission denied");

        waitingForActivityRecognitionPermission = false;
    }

    /**
     * Removes activity updates while the client still exists, then unregisters the callbacks so
     * this client can no longer reach onConnected or onConnectionFailed. It then disconnects and
     * nulls the client so the next connect builds a fresh one.
     */
    private void disconnectGoogleApiClient() {
        Log.debug("Disconnecting Google API client");
        if (googleApiClient != null) {
            disableActivityUpdates();
            googleApiClientReconnectAt = 0;
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        else
            Log.debug("Google API client already disconnected");
    }

    /**
     * Requests updates every activityInterval ms, delivered to activityUpdatePendingIntent.
     * Without permission it sets the waiting flag, and processMonitorTick later retries by
     * reconnecting once the permission appears.
     */
    private void enableActivityUpdates() {
        Log.debug("Enabling activity updates - interval: {}", activityInterval);

        if (checkActivityRecognitionPermission()) {
            try {
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, activityInterval, activityUpdatePendingIntent);
            }
            catch (IllegalStateException e) {
                Log.error("enableActivityUpdates(): ", e);
            }
        }
        else {
            Log.error("enableActivityUpdates(): Activity recognition permission denied");
            waitingForActivityRecognitionPermission = true;
        }
    }

    /**
     * Uses the elapsed clock, so changes to the wall clock do not affect the interval.
     */
    private void serviceManualMotionCheck() {
        long currentTime = SystemClock.elapsedRealtime();

        // Ask and service manual accelerometer based motion detection occasionally
        if (lastManualMotionCheckAt == 0 ||
            (currentTime - lastManualMotionCheckAt) >= MANUAL_MOTION_CHECK_INTERVAL_MS)
        {
            sensorMonitor.start(MANUAL_MOTION_CHECK_DURATION_MS);
            lastManualMotionCheckAt = currentTime;
        }
        else {
            sensorMonitor.monitorDuration();
        }
    }

    /**
     * On API 22 and later each call arms a single one-shot alarm, so every later tick needs
     * another call. Older versions get one repeating alarm per call.
     */
    private void startTickAlarm(String name, PendingIntent pendingIntent, long delayMs, long ticksMs)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.debug("Setting alarm {}", name);

            if (apisConnected) {
                // Start delay for the first arm, interval after that. For example, the monitor
                // alarm after connect fires at now+10000 ms, then now+5000 ms on each re-arm.
                long n = firstAlarm ? delayMs : ticksMs;

                // Most devices get a 2 s delivery window; HTC devices get an exact alarm instead.
                if (!Utilities.isaHTC(context)) {
                    alarmMgr.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + n, 2 * 1000L, pendingIntent);
                }
                else
                    alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + n, pendingIntent);

                firstAlarm = false;
            }
            else
                Log.error("Won't set alarm {} - APIs are no longer connected", name);
        }
        else {
            Log.debug("Creating alarm {}", name);
            // The repeating alarm ignores apisConnected and firstAlarm and always uses the start
            // delay before the first tick.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, ticksMs, pendingIntent);
        }
    }

    @Override
    public void connect() {
        // Must be set before startMonitorTickAlarm, or no alarm is armed on API 22 and later. The
        // client connects later, so onApiConnected runs before onConnected.
        apisConnected = true;

        if (hasPlayServicesApi)
            connectGoogleApiClient();

        startMonitorTickAlarm();
        locationApiManagerListener.onApiConnected();
    }

    @Override
    public void disableLocationUpdates() {
        Log.debug("Disabling location updates");

        try {
            locationManager.removeUpdates(locationUpdatePendingIntent);
            locationManager.removeGpsStatusListener(this);
            Log.debug("Success disabling gps/network location updates");
        }
        catch (IllegalArgumentException e) {
            Log.error("disableLocationUpdates(): ", e);
        }
    }

    @Override
    public void disconnect() {
        // Cleared first so no alarm is re-armed. Then both alarms are cancelled, fixes stop, the
        // client is torn down (which removes activity updates), and any running motion check is
        // aborted.
        apisConnected = false;
        cancelTickAlarm("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK", monitorTickPendingIntent);
        cancelTickAlarm("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK", scheduleTickPendingIntent);
        disableLocationUpdates();

        if (hasPlayServicesApi)
            disconnectGoogleApiClient();

        if (hasAccelerometer)
            sensorMonitor.abort();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void enableLocationUpdates(boolean isGps) {
        Log.debug("Enabling location updates - gps: {}", isGps);

        try {
            if (isGps) {
                if (!isGpsLocationPermissionGranted()) {
                    Log.error("GPS location permission denied");
                    return;
                }
            }
            else if (!isNetworkLocationPermissionGranted()) {
                Log.error("Network location permission denied");
                return;
            }

            // Removing the earlier registration on the shared PendingIntent first means a provider
            // switch leaves only the new provider delivering fixes.
            locationManager.removeUpdates(locationUpdatePendingIntent);

            if (isGps) {
                locationManager.addGpsStatusListener(this);
                // Zero minimum time and distance ask for every fix the provider produces; only the
                // GPS case also adds the satellite status listener.
                locationManager.requestLocationUpdates("gps", 0L,
                    0.0F, locationUpdatePendingIntent);
                Log.debug("Success enabling gps location updates");
            }
            else {
                locationManager.requestLocationUpdates("network", 0L,
                    0.0F, locationUpdatePendingIntent);
                Log.debug("Success enabling network location updates");
            }
        }
        catch (IllegalArgumentException e) {
            Log.error("enableLocationUpdates(): ", e);
        }
    }

    @Override
    public boolean forcePingRateChange() {
        boolean ok = false;

        try {
            Log.debug("forcePingRateChange(): Enter");
            forcePingRateChangePendingIntent.send();
            ok = true;
        }
        catch (PendingIntent.CanceledException e) {
            Log.error("forcePingRateChange(): ", e);
        }

        return ok;
    }

    @SuppressLint("MissingPermission")
    @Override
    public Location getLastKnownLocation(long safeMaxLocationAgeMs) {
        Location location = null;
        Location gpsLocation = null;
        Location networkLocation = null;
        long gpsLocationAgeMs = 0;

        Log.debug("Get last known location");

        try {
            if (isGpsLocationPermissionGranted()) {
                gpsLocation = locationManager.getLastKnownLocation("gps");

                if (gpsLocation != null) {
                    // Age is wall-clock now minus the fix's own time; a fix exactly at the limit
                    // still counts as fresh.
                    gpsLocationAgeMs = System.currentTimeMillis() - gpsLocation.getTime();

                    if (gpsLocationAgeMs <= safeMaxLocationAgeMs) {
                        Log.debug("GPS last known loc age {} <= {} - ok",
                            gpsLocationAgeMs, safeMaxLocationAgeMs);
                        location = gpsLocation;
                    }
                    else
                        Log.debug("GPS last known loc age {} > {} - too old",
                            gpsLocationAgeMs, safeMaxLocationAgeMs);
                }
                else
                    Log.debug("No GPS last known loc exists");
            }
            else
                Log.error("GPS location permission denied");

            if (location == null) {
                if (isNetworkLocationPermissionGranted()) {
                    networkLocation = locationManager.getLastKnownLocation("network");

                    if (networkLocation != null) {
                        long locationAgeMs = System.currentTimeMillis() - networkLocation.getTime();

                        if (locationAgeMs <= safeMaxLocationAgeMs) {
                            Log.debug("Network last known loc age {} <= {} - ok",
                                locationAgeMs, safeMaxLocationAgeMs);
                            location = networkLocation;
                        }
                        else
                            Log.debug("Network last known loc age {} > {} - too old",
                                locationAgeMs, safeMaxLocationAgeMs);
                    }
                    else
                        Log.debug("No network last known loc exists");
                }
                else
                    Log.error("Network location permission denied");
            }
        }
        catch (IllegalArgumentException e) {
            Log.error("getLastKnownLocation(): ", e);
        }

        return location;
    }

    @Override
    public String getLocationModeSettings() {
        String nletn = isNetworkLocationPermissionGranted()
            ? (isNetworkLocationEnabled() ? "T" : "F")
            : "D";
        String gletn = isGpsLocationPermissionGranted()
            ? (isGpsLocationEnabled() ? "T" : "F")
            : "D";
        // N - network location, G - GPS location
        // T - provider is enabled, F - provider is disabled, D - permission denied
        return String.format(Locale.US, "N:%s/G:%s", nletn, gletn);
    }

    @Override
    public boolean hasMotionDetectCapability() {
        // Either source is enough: accelerometer checks or Play services activity recognition.
        return hasAccelerometer || hasPlayServicesApi;
    }

    @Override
    public boolean isGpsLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public boolean isGpsLocationPermissionGranted() {
        return PermissionManager.checkPermission(context,
            "android.permission.ACCESS_FINE_LOCATION");
    }

    @Override
    public boolean isNetworkLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public boolean isNetworkLocationPermissionGranted() {
        return PermissionManager.checkPermission(context,
            "android.permission.ACCESS_COARSE_LOCATION");
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.debug("Google API client connected: {}", Utilities.bundle2string(connectionHint));
        googleApiClientReconnectAt = 0;
        disableActivityUpdates();
        enableActivityUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult cause) {
        Log.error("Google API client connection failed: {}", cause.getErrorCode());
        googleApiClientReconnectAt =
            SystemClock.elapsedRealtime() + GOOGLE_API_CLIENT_RECONNECT_DELAY_MS;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        String n = (cause == 2)
            ? "Network lost"
            : ((cause == 1)
            ? "Service disconnected"
            : "Unknown");
        Log.error("Google API client connection suspended: {} {}", cause, n);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Log.debug("GPS_EVENT_FIRST_FIX");
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                if (isGpsLocationPermissionGranted()) {
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> satI = satellites.iterator();
                    int satsTotal = 0;
                    int satsUsed = 0;

                    while (satI.hasNext()) {
                        GpsSatellite gpsSatellite = satI.next();
                        ++satsTotal;

                        if (gpsSatellite.usedInFix())
                            ++satsUsed;
                    }

                    Log.debug("Sats total: {} Sats used:{}", satsTotal, satsUsed);
                }
                else
                    Log.debug("Cannot determine sats info - no GPS permission");
            }

            break;

            case GpsStatus.GPS_EVENT_STARTED:
                Log.debug("GPS_EVENT_STARTED");
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                Log.debug("GPS_EVENT_STOPPED");
                break;

            default:
                Log.debug("Unknown GPS event: {}", event);
                break;
        }
    }

    @Override
    public void onMotion(int motionTypes) {
        // Builds an ACTIVITY_UPDATE intent with an ACTIVITY_METHOD extra of 2 and a result holding
        // activity type 0, with motionTypes passed as the second argument. It is sent through
        // activityUpdatePendingIntent as fill-in extras.
        Intent intent = new Intent("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE");
        intent.putExtra("com.sollaren.customappbuilder.location.ACTIVITY_METHOD", 2);
        DetectedActivity detectedActivity = new DetectedActivity(0, motionTypes);
        intent.putExtra(EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(detectedActivity,
            System.currentTimeMillis(), SystemClock.elapsedRealtime()));

        try {
            activityUpdatePendingIntent.send(context, 0, intent);
        }
        catch (PendingIntent.CanceledException e) {
            Log.error("onMotion(): ", e);
        }
    }

    @Override
    public void pause() {
        // disconnect clears apisConnected and cancels both alarms, which resets firstAlarm.
        // Setting the flag back to true is what lets startTickAlarm arm the schedule alarm, so its
        // first tick comes 30 s later. Location, the client and motion checks stay stopped.
        disconnect();
        apisConnected = true;
        startScheduleTickAlarm();
    }

    @Override
    public void processMonitorTick() {
        if (hasPlayServicesApi)
            checkGoogleApiClientReconnect();

        checkLocationModeSettings();

        if (hasAccelerometer)
            serviceManualMotionCheck();

        // Once the permission appears, disconnect (which also clears the flag) and connect rebuild
        // the client; its onConnected then requests activity updates with the permission in place.
        if (waitingForActivityRecognitionPermission && checkActivityRecognitionPermission()) {
            Log.debug("processMonitorTick(): Just got activity recognition permission");
            disconnect();
            connect();
            waitingForActivityRecognitionPermission = false;
        }
    }

    @Override
    public void resume() {
        // Cancelling the schedule alarm resets firstAlarm, so connect arms the monitor alarm with
        // its 10 s start delay; connect sets apisConnected back to true.
        apisConnected = false;
        cancelTickAlarm("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK", scheduleTickPendingIntent);
        connect();
    }

    @Override
    public void startMonitorTickAlarm() {
        startTickAlarm("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK",
            monitorTickPendingIntent,
            MONITOR_TICK_DELAY_MS,
            MONITOR_TICK_INTERVAL_MS);
    }

    @Override
    public void startScheduleTickAlarm() {
        startTickAlarm("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK",
            scheduleTickPendingIntent,
            SCHEDULE_TICK_DELAY_MS,
            SCHEDULE_TICK_INTERVAL_MS);
    }
}
