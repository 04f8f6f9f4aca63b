/*
 * Decides when to fetch the device location and hands accepted fixes to a listener, alternating
 * between the configured tracking interval while moving and an hourly ping while still. init,
 * activity updates and processMonitorTick drive a schedule held in nextSendAt on the
 * elapsed-realtime clock: when a send is due, GPS updates are started, network location takes over
 * after the GPS timeout, and the attempt is abandoned after the overall timeout. Fixes arrive
 * through processLocationUpdate, where inaccurate ones are kept as a best candidate and accurate
 * ones go to processLocation, which derives speed and heading, ends the attempt, schedules the
 * next send and reports the fix. While an attempt runs, activity updates are queued and then
 * applied one per monitor tick. The listener performs the actual platform location requests, and
 * this class keeps only the scheduling and attempt state.
 */
package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationUpdateHandler implements ILocationUpdateHandler
{
    private static final Logger Log = LoggerFactory.getLogger(LocationUpdateHandler.class);

    /**
     * Calculated speeds at or above this are dropped rather than clamped, so processLocation then
     * uses the fix's own speed or reports no speed at all.
     */
    private static final double MAX_CALC_SPEED = 90.0; // mph
    private static final int NOT_MOVING_SEND_INTERVAL = 60 * 60 * 1000; // ping every hour when stopped
    /**
     * Both timeouts are measured from nextSendAt in processMonitorTick, so with these values GPS
     * gets 30 s and the network fallback gets the remaining 60 s before the attempt is abandoned.
     */
    private static final int GPS_TIMEOUT = 30 * 1000; // gps lock timeout
    private static final int LOCATION_TIMEOUT = 90 * 1000; // network location timeout
    private static final long MAX_LAST_KNOWN_LOCATION_AGE = 5 * 60 * 1000; // if older than 5 mins, go get a new location
    /**
     * isLocationAccurate applies this to GPS_PROVIDER fixes and the network threshold to fixes
     * from every other provider.
     */
    private static final float GPS_LOCATION_ACCURACY_THRESHOLD = 200.0f; // in meters
    private static final float NETWORK_LOCATION_ACCURACY_THRESHOLD = 609.6f; // in meters (2000 feet)

    private Location lastLocation = null; // last processed location
    private Location lastSentLocation = null; // last sent location (to track time elapsed even when fast rate not active)
    /**
     * Time of the next location attempt on the SystemClock.elapsedRealtime() scale, in ms; 0 means
     * nothing is scheduled yet, and processMonitorTick then skips all timing checks.
     */
    private long nextSendAt = 0;
    /**
     * Regular schedule set aside while an initial-movement fix is fetched out of turn; the next
     * NEXT_SEND_INTERVAL call restores it instead of computing a new time, and 0 means nothing is
     * saved.
     */
    private long savedNextSendAt = 0;
    /**
     * True from the start of an attempt until processLocation or a location timeout ends it; while
     * true, activity updates are queued and ticks check timeouts instead of starting a new
     * attempt.
     */
    private boolean locationInProgress = false;
    /**
     * True while an attempt runs on network location only, so the GPS-timeout branch of
     * processMonitorTick fires only once; starting with GPS or ending the attempt clears it.
     */
    private boolean gpsTimeout = false;
    private Location savedLocationCandidate; // most accurate location received when GPS timeout
    /**
     * Activity currently applied; its initial-movement flag changes the behaviour of
     * updateLocationInterval, handleLocationTimeout and processLocation.
     */
    private ActivityUpdate activityUpdate = new ActivityUpdate();
    /**
     * isMoving is the wanted rate (true means the tracking interval, false the hourly ping) and
     * lastMovingState is the rate last acted on; updateLocationInterval reacts only when the two
     * differ.
     */
    private boolean isMoving = false;
    private boolean lastMovingState = false;
    /**
     * First-in, first-out queue of activity updates held back during an attempt;
     * processPendingActivityUpdates applies the head entry once per call.
     */
    private List<ActivityUpdate> pendingActivityUpdates;
    private ILocationUpdateListener locationUpdateListener = null;
    private IDataAccess dataAccess;
    private Context context;

    /**
     * Formats fix times for the LOC debug line, with a fixed US locale.
     */
    private final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withLocale(Locale.US);

    public LocationUpdateHandler(ILocationUpdateListener locationUpdateListener, Context context, IDataAccess dataAccess)
    {
        this.locationUpdateListener = locationUpdateListener;
        this.context = context;
        this.dataAccess = dataAccess;
        pendingActivityUpdates = new ArrayList<>();
    }

    /**
     * Appends to the queue unless the update repeats the moving state of the last queued entry;
     * initial-movement updates are always kept. Example: with the queue [moving], a new moving
     * update is dropped and a new still update is appended. The comparison is only with the last
     * queued entry, not with the activity already applied.
     */
    private void addPendingActivityUpdate(ActivityUpdate activityUpdate)
    {
        if (!pendingActivityUpdates.isEmpty())
        {
            final ActivityUpdate pendingUpdate = pendingActivityUpdates.get(pendingActivityUpdates.size() - 1);
            if (activityUpdate.isInitialMovementDetect() || activityUpdate.isMoving() != pendingUpdate.isMoving())
            {
                pendingActivityUpdates.add(activityUpdate);
            }
            else
            {
                Log.info("addPendingActivityUpdate(): Activity update is redundant - discarding: {}", activityUpdate.toString());
            }
        }
        else
        {
            pendingActivityUpdates.add(activityUpdate);
        }
    }

    private int calculateHeading(final Location location1, final Location location2)
    {
        // Rounds the bearing between the two fixes to the nearest whole degree by adding 0.5 and
        // truncating; 359.6 becomes 360, which processLocation forces to 0 if it ends up as the
        // heading.
        return (int)(Utilities.calcHeading(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude()) + 0.5);
    }

    private double calculateSpeed(final Location location1, final Location location2)
    {
        // The distance is taken as miles, since the result is compared with MAX_CALC_SPEED in mph.
        double distanceInMiles = Utilities.calcDistance(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude());
        double elapsedTimeInHours = (location2.getTime() - location1.getTime()) / (1000.0 * 60.0 * 60.0);
        // Rounds to one decimal place: 1.234 miles over 60000 ms is 74.04 mph; times 10 plus 0.5
        // gives 740.9, which truncates to 740, giving 74.0.
        return (int)(distanceInMiles / elapsedTimeInHours * 10.0 + 0.5) / 10.0;
    }

    /**
     * Ends the current attempt: the listener stops its requests and the per-attempt state (in
     * progress, network fallback, saved candidate) is reset.
     */
    private void disableLocationUpdates()
    {
        locationUpdateListener.disableLocationUpdates();
        locationInProgress = false;
        gpsTimeout = false;
        savedLocationCandidate = null;
    }

    /**
     * With true the listener starts from GPS and the fallback state is reset; with false it goes
     * to network location.
     */
    private void enableLocationUpdates(boolean enableGpsImmediately)
    {
        locationInProgress = true;
        if (enableGpsImmediately) {
            gpsTimeout = false;
            savedLocationCandidate = null;
        }
        locationUpdateListener.enableLocationUpdates(enableGpsImmediately);
    }

    /**
     * Returns the accuracy in meters, with null and negative values forced to 0, so a null
     * argument compares as the best possible accuracy.
     */
    private float getLocationAccuracy(final Location l)
    {
        float a = 0.0f;
        if (l == null)
        {
            Log.error("getLocationAccuracy(): Location is null forcing to zero");
        }
        else
        {
            a = l.getAccuracy();
            if (a < 0.0f)
            {
                Log.error("getLocationAccuracy(): Accuracy is {} - forcing to zero", a);
                a = 0.0f;
            }
        }
        return a;
    }

    /**
     * Falls back to network location when it is available. gpsTimeout is set first so the GPS
     * timeout does not fire again. enableLocationUpdates(false) keeps any saved candidate, because
     * only a GPS start or the end of an attempt clears it.
     */
    private void handleGpsTimeout()
    {
        // Fallback needs network location to be both enabled and permitted; otherwise the attempt
        // ends at once, as on a full location timeout.
        if (locationUpdateListener.isNetworkLocationEnabled() && locationUpdateListener.isNetworkLocationPermissionGranted()) {
            Log.error("handleGpsTimeout(): GPS timeout");
            if (!locationUpdateListener.isGpsLocationEnabled()) {
                Log.error("handleGpsTimeout(): GPS location disabled");
            }
            if (!locationUpdateListener.isGpsLocationPermissionGranted()) {
                Log.error("handleGpsTimeout(): GPS location permission denied");
            }
            gpsTimeout = true;
            enableLocationUpdates(false);
        } else {
            handleLocationTimeout();
        }
    }

    /**
     * Abandons the attempt with no fix and schedules the next one at the normal interval;
     * onLocationTimeout is not called while the current activity is an initial-movement detect.
     */
    private void handleLocationTimeout() {
        Log.error("handleLocationTimeout(): Location timeout");
        if (!locationUpdateListener.isNetworkLocationEnabled()) {
            Log.error("handleLocationTimeout(): Network location disabled");
        }
        if (!locationUpdateListener.isNetworkLocationPermissionGranted()) {
            Log.error("handleLocationTimeout(): Network location permission denied");
        }
        disableLocationUpdates();
        setNextSendAt(NextSendAtCmd.NEXT_SEND_INTERVAL);
        if (!activityUpdate.isInitialMovementDetect()) {
            locationUpdateListener.onLocationTimeout();
        }
    }

    /**
     * Rejects a fix at latitude and longitude zero, then compares its accuracy with the threshold
     * for its provider; Android reports 0 for a fix with no accuracy, so such a fix passes.
     * Example: a network fix at 500 m passes (≤ 609.6), but a GPS fix at 500 m fails (> 200).
     */
    private boolean isLocationAccurate(final Location location)
    {
        final boolean isGpsLocation = location.getProvider().equals(LocationManager.GPS_PROVIDER);
        if (Utilities.isZeroLatLon(location.getLatitude(), location.getLongitude()))
        {
            Log.error("{} location lat={} lon={} - rejecting", isGpsLocation ? "GPS" : "Network", SanitizedLocationUtility.sanitizeLatLong(location.getLatitude()), SanitizedLocationUtility.sanitizeLatLong(location.getLongitude()));
            return false;
        }

        final float threshold = isGpsLocation ? GPS_LOCATION_ACCURACY_THRESHOLD : NETWORK_LOCATION_ACCURACY_THRESHOLD;
        final float locationAccuracy = getLocationAccuracy(location);
        final boolean result = locationAccuracy <= threshold;
        if (!result)
        {
            Log.error("{} location accuracy {} > {} - rejecting", isGpsLocation ? "GPS" : "Network", locationAccuracy, threshold);
        }

        return result;
    }

    /**
     * Writes one comma-separated debug line of 22 fields per processed fix; "Moving/Still" is the
     * activity's own judgement at the effective speed, while "Fast/Slow" is the handler's isMoving
     * rate.
     */
    private void logLocation(Location location, int timeSinceLastSentMilliseconds, int calcHeading, double calcSpeed, double effectiveSpeedMph, boolean hasSpeed, ActivityUpdate activity)
    {
        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        Log.debug(SanitizedLocationUtility.toString(location));
        Log.debug("LOC: {},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{}",
            new DateTime(location.getTime()).toString(dtf),
            timeSinceLastSentMilliseconds,
            SanitizedLocationUtility.sanitizeLatLong(location.getLatitude()),
            SanitizedLocationUtility.sanitizeLatLong(location.getLongitude()),
            location.getBearing(),
            location.hasBearing(),
            calcHeading,
            Utilities.metersPerSecToMPH(location.getSpeed()),
            location.hasSpeed(),
            calcSpeed,
            Utilities.metersToFeet(getLocationAccuracy(location)),
            location.hasAccuracy(),
            location.getProvider(),
            locationUpdateListener.getLocationModeSettings(),
            activity.getType(),
            activity.getName(),
            activity.getConfidence(),
            activity.getMethod(),
            activity.isMoving(effectiveSpeedMph, hasSpeed) ? "Moving" : "Still",
            isMoving ? "Fast" : "Slow",
            Utilities.getBatteryLevel(context),
            networkMonitor.getRssi());
    }

    private void processLocation(final Location location)
    {
        // calculate heading and speed
        int calcHeading = 0;
        double calcSpeed = 0.0;
        boolean calculatedSpeedAcceptable = false;
        // Speed is calculated from the previous fix only at the fast rate, while heading is
        // calculated whenever a previous fix exists; lastLocation is replaced even when the
        // calculated speed is rejected.
        if (lastLocation != null) {
            if (isMoving) {
                calcSpeed = calculateSpeed(lastLocation, location);
                calculatedSpeedAcceptable = calcSpeed < MAX_CALC_SPEED;
                if (!calculatedSpeedAcceptable) {
                    Log.debug("Calc speed rejected - {} > {}", calcSpeed, MAX_CALC_SPEED);
                }
            }
            calcHeading = calculateHeading(lastLocation, location);
        }
        lastLocation = location;

        // set heading and speed
        int heading = 0;
        double effectiveSpeedMph = 0.0;
        boolean hasEffectiveSpeed = false;
        // The fix's own speed (m/s converted to mph) takes priority, and the calculated speed is
        // used only if it passed the MAX_CALC_SPEED check; otherwise the speed stays 0 and
        // hasEffectiveSpeed stays false.
        if (location.hasSpeed()) {
            effectiveSpeedMph = Utilities.metersPerSecToMPH(location.getSpeed());
            hasEffectiveSpeed = true;
        } else if (calculatedSpeedAcceptable) {
            Log.debug("Speed not available - using calc value: {}", calcSpeed);
            effectiveSpeedMph = calcSpeed;
            hasEffectiveSpeed = true;
        }
        if (effectiveSpeedMph < 0) {
            Log.error("Speed {} < 0 - forcing to 0", effectiveSpeedMph);
            effectiveSpeedMph = 0;
        }
        // The fix's bearing is rounded the same way as calculateHeading; the calculated heading is
        // used only at the fast rate, and otherwise the heading stays 0.
        if (location.hasBearing()) {
            heading = (int)(location.getBearing() + 0.5);
        } else if (isMoving) {
            Log.debug("Heading not available - using calc value: {}", calcHeading);
            heading = calcHeading;
        }
        if (heading < 0 || heading > 359) {
            Log.error("Heading {} < 0 || > 359 - forcing to 0", heading);
            heading = 0;
        }

        // stop location updates and schedule the next send
        disableLocationUpdates();
        setNextSendAt(NextSendAtCmd.NEXT_SEND_INTERVAL);

        // calculate time elapsed since last send (in seconds)
        int timeSinceLastSentMilliseconds = 0;
        if (lastSentLocation != null) {
            // The difference is divided by 1000, so it holds whole seconds: a fix 90500 ms after
            // the last sent one gives 90. lastSentLocation is updated even if the send below is
            // skipped.
            timeSinceLastSentMilliseconds = (int)((location.getTime() - lastSentLocation.getTime()) / 1000);
        }
        lastSentLocation = location;

        logLocation(location, timeSinceLastSentMilliseconds, calcHeading, calcSpeed, effectiveSpeedMph, hasEffectiveSpeed, activityUpdate);

        if (Utilities.isZeroLatLon(location.getLatitude(), location.getLongitude())) {
            Log.error("Location lat={} lon={} - rejecting send", SanitizedLocationUtility.sanitizeLatLong(location.getLatitude()), SanitizedLocationUtility.sanitizeLatLong(location.getLongitude()));
        } else {
            locationUpdateListener.onLocationUpdate(location, effectiveSpeedMph, hasEffectiveSpeed, heading, activityUpdate);
        }

        // After an initial-movement fix is reported, that activity stays current with its
        // confidence raised to 100.
        if (activityUpdate.isInitialMovementDetect()) {
            activityUpdate.setConfidence(100);
        }
    }

    /**
     * Applies the oldest queued activity exactly as activityUpdate would, one per call; if that
     * starts a new attempt, the remaining entries wait for a later tick with no attempt in
     * progress.
     */
    private void processPendingActivityUpdates()
    {
        if (!pendingActivityUpdates.isEmpty()) {
            activityUpdate = pendingActivityUpdates.get(0);
            if (!activityUpdate.isInitialMovementDetect()) {
                // Force ping rate keeps the fast rate whatever the activity says; initial-movement
                // updates leave isMoving unchanged.
                isMoving = activityUpdate.isMoving() || dataAccess.getForcePingRate();
            }
            pendingActivityUpdates.remove(0);
            Log.info("processPendingActivityUpdates(): Found pending activity update: {}", activityUpdate.toString());
            updateLocationInterval();
        }
    }

    /**
     * Announces the fast or slow rate through Broadcast.send, as an intent action with a boolean
     * extra.
     */
    private void sendTrackingStatusBroadcast(boolean fastTrackingActive)
    {
        Log.debug("sendTrackingStatusBroadcast(): fastTrackingActive={}", fastTrackingActive);
        Intent trackingStatus = new Intent("com.sollaren.customappbuilder.broadcast.TRACKING_STATUS");
        trackingStatus.putExtra("com.sollaren.customappbuilder.broadcast.FAST_TRACKING_ACTIVE", fastTrackingActive);
        Broadcast.send(context, trackingStatus);
    }

    private enum NextSendAtCmd
    {
        NOW,
        NEXT_SEND_INTERVAL
    }

    /**
     * NOW makes the next send due immediately. NEXT_SEND_INTERVAL restores a saved schedule if one
     * exists; otherwise it adds the tracking interval (moving) or one hour (still) to the current
     * time. Example: at 100000 ms with a 30 s interval, moving gives 130000 and still gives
     * 3700000.
     */
    private void setNextSendAt(NextSendAtCmd cmd)
    {
        long currentElapstRealtimeInMS = SystemClock.elapsedRealtime();
        nextSendAt = currentElapstRealtimeInMS;

        if (cmd == NextSendAtCmd.NEXT_SEND_INTERVAL)
        {
            // handle case where we have a saved nsat
            // check this first because it makes the trackingInterval effectively zero
            if (savedNextSendAt > 0)
            {
                nextSendAt = savedNextSendAt;
                savedNextSendAt  = 0; // clear now that we have used it
                Log.debug("Next send at(saved): {} {}", cmd, nextSendAt);
                return;
            }

            // calculate time of next send
            final long trackingIntervalInMS = dataAccess.getTrackingInterval() * 1000;
            final long sendIntervalInMS = isMoving ? trackingIntervalInMS : NOT_MOVING_SEND_INTERVAL;
            nextSendAt += sendIntervalInMS;
            Log.debug("Next send at: {} {} + {} = {}", cmd, currentElapstRealtimeInMS, sendIntervalInMS, nextSendAt);
        }
        else
        {
            Log.debug("Next send at: {} {}", cmd, currentElapstRealtimeInMS);
        }
    }

    /**
     * Acts only between attempts. For an initial-movement activity it fetches one fix out of turn
     * without changing the rate: a recent, accurate last-known fix is used at once, and otherwise
     * GPS, then network, is started with the send due now. For any other activity it acts only
     * when isMoving has changed.
     */
    private void updateLocationInterval()
    {
        if (!locationInProgress)
        {
            if (activityUpdate.isInitialMovementDetect())
            {
                // The saved schedule is put back by the NEXT_SEND_INTERVAL call in processLocation
                // or in a timeout, so the out-of-turn fix does not shift the regular pings.
                savedNextSendAt = nextSendAt;
                // The listener is asked for a fix no older than MAX_LAST_KNOWN_LOCATION_AGE, which
                // is 5 minutes.
                Location location = locationUpdateListener.getLastKnownLocation(MAX_LAST_KNOWN_LOCATION_AGE);
                if (location != null && isLocationAccurate(location))
                {
                    locationInProgress = true;
                    processLocation(location);
                }
                else if (locationUpdateListener.isGpsLocationEnabled() && locationUpdateListener.isGpsLocationPermissionGranted())
                {
                    Log.debug("updateLocationInterval(): Last known location not available");
                    setNextSendAt(NextSendAtCmd.NOW);
                    enableLocationUpdates(true);
                }
                else if (locationUpdateListener.isNetworkLocationEnabled() && locationUpdateListener.isNetworkLocationPermissionGranted())
                {
                    Log.debug("updateLocationInterval(): Last known location not available");
                    if (!locationUpdateListener.isGpsLocationEnabled()) {
                        Log.error("updateLocationInterval(): GPS location disabled");
                    }
                    if (!locationUpdateListener.isGpsLocationPermissionGranted()) {
                        Log.error("updateLocationInterval(): GPS location permission denied");
                    }
                    setNextSendAt(NextSendAtCmd.NOW);
                    gpsTimeout = true;
                    enableLocationUpdates(false);
                }
                else {
                    Log.debug("updateLocationInterval(): Last known location not available");
                    if (!locationUpdateListener.isNetworkLocationEnabled()) {
                        Log.error("updateLocationInterval(): Network location disabled");
                    }
                    if (!locationUpdateListener.isNetworkLocationPermissionGranted()) {
                        Log.error("updateLocationInterval(): Network location permission denied");
                    }
                }
            }
            else if (lastMovingState != isMoving)
            {
                // A switch to the fast rate gets a fix immediately; a switch to the slow rate
                // starts nothing and moves the next send, normally to an hour from now.
                if (isMoving)
                {
                    setNextSendAt(NextSendAtCmd.NOW);
                    enableLocationUpdates(true);
                    sendTrackingStatusBroadcast(true);
                }
                else
                {
                    setNextSendAt(NextSendAtCmd.NEXT_SEND_INTERVAL);
                    sendTrackingStatusBroadcast(false);
                }

                // Recorded after acting, so a later activity with the same moving state does
                // nothing.
                lastMovingState = isMoving;
            }
        }
        else
        {
            Log.debug("updateLocationInterval(): Location in progress");
        }
    }

    /******************************************************************************************************************
      IMPLEMENTATION
     ******************************************************************************************************************/

    @Override
    public void activityUpdate(ActivityUpdate activityUpdate)
    {
        // Updates are also queued while the queue is non-empty, not only during an attempt, which
        // keeps them in arrival order.
        if (locationInProgress)
        {
            Log.info("activityUpdate(): Location in progress - pending activity update: {}", activityUpdate.toString());
            addPendingActivityUpdate(activityUpdate);
        }
        else if (!pendingActivityUpdates.isEmpty())
        {
            Log.info("activityUpdate(): Pending activity updates exist - pending activity update: {}", activityUpdate.toString());
            addPendingActivityUpdate(activityUpdate);
        }
        else
        {
            Log.info("activityUpdate(): Processing activity update: {}", activityUpdate.toString());
            this.activityUpdate = activityUpdate;
            if (!activityUpdate.isInitialMovementDetect()) {
                isMoving = activityUpdate.isMoving() || dataAccess.getForcePingRate();
            }
            updateLocationInterval();
        }
    }

    @Override
    public boolean getIsMoving()
    {
        return isMoving;
    }

    @Override
    public List<ActivityUpdate> getPendingActivityUpdates()
    {
        return pendingActivityUpdates;
    }

    @Override
    public void init()
    {
        // Without force ping rate, the fast rate is chosen only when the listener reports no
        // motion-detect capability.
        if (dataAccess.getForcePingRate()) {
            Log.debug("init(): Forcing ping rate, rate={}s", dataAccess.getTrackingInterval());
            isMoving = lastMovingState = true;
        } else {
            Log.debug("init(): Not forcing ping rate, rate={}s", dataAccess.getTrackingInterval());
            isMoving = lastMovingState = !locationUpdateListener.hasMotionDetectCapability();
        }
        sendTrackingStatusBroadcast(isMoving);
        pendingActivityUpdates.clear();
        activityUpdate = new ActivityUpdate();
        // Starts the first attempt at once with GPS, else with network, and otherwise schedules
        // the next send and reports a timeout straight away.
        if (locationUpdateListener.isGpsLocationEnabled() && locationUpdateListener.isGpsLocationPermissionGranted()) {
            setNextSendAt(NextSendAtCmd.NOW);
            enableLocationUpdates(true);
        } else if (locationUpdateListener.isNetworkLocationEnabled() && locationUpdateListener.isNetworkLocationPermissionGranted()) {

            if (!locationUpdateListener.isGpsLocationEnabled()) {
                Log.error("init(): GPS location disabled");
            }
            if (!locationUpdateListener.isGpsLocationPermissionGranted()) {
                Log.error("init(): GPS location permission denied");
            }
            setNextSendAt(NextSendAtCmd.NOW);
            gpsTimeout = true;
            enableLocationUpdates(false);
        } else {
            if (!locationUpdateListener.isNetworkLocationEnabled()) {
                Log.error("init(): Network location disabled");
            }
            if (!locationUpdateListener.isNetworkLocationPermissionGranted()) {
                Log.error("init(): Network location permission denied");
            }
            setNextSendAt(NextSendAtCmd.NEXT_SEND_INTERVAL);
            locationUpdateListener.onLocationTimeout();
        }
    }

    @Override
    public void processLocationUpdate(Intent intent)
    {
        // Fixes that arrive when no attempt is running are dropped.
        if (!locationInProgress)
        {
            Log.debug("Extra location - ignoring");
            return;
        }

        Location location = null;
        String locKey;
        // The fix is read from either of two intent extra keys, the platform's
        // KEY_LOCATION_CHANGED first; an intent with neither key, or with a null parcel, is logged
        // and dropped.
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            locKey = LocationManager.KEY_LOCATION_CHANGED;
        } else if (intent.hasExtra("com.google.android.location.LOCATION")) {
            locKey = "com.google.android.location.LOCATION";
        } else {
            locKey = null;
        }

        if (locKey != null) {
            location = (Location)intent.getParcelableExtra(locKey);
        }
        if (location == null) {
            Log.debug(Utilities.bundle2string(intent.getExtras()));
            return;
        }

        if (!isLocationAccurate(location))
        {
            Log.debug(SanitizedLocationUtility.toString(location));
            // save location if it is most accurate location we have received
            final float a = getLocationAccuracy(location);
            final float sa = getLocationAccuracy(savedLocationCandidate);
            if ((savedLocationCandidate == null || (a < sa)) && (!Utilities.isZeroLatLon(location.getLatitude(), location.getLongitude())))
            {
                Log.debug("Most accurate location so far - saving for later");
                savedLocationCandidate = location;
            }
            return;
        }

        processLocation(location);
    }

    @Override
    public void processMonitorTick()
    {
        final long locoElapsedTimeInMS = SystemClock.elapsedRealtime();
        final long elapsedPastNextLocationUpdateTimeInMS = locoElapsedTimeInMS - nextSendAt;
        Log.debug("elrt={} nsat={} nsata={}", locoElapsedTimeInMS, nextSendAt, elapsedPastNextLocationUpdateTimeInMS);
        // Ticks before the first schedule leave the timing alone but still drain the queue below.
        if (nextSendAt > 0)
        {
            // This is the only branch here that begins a new attempt, and it runs whenever none is
            // running and one is due, so the later branches act only during an attempt. If GPS is
            // unusable, the attempt goes straight to network fallback or to timeout.
            if (!locationInProgress && elapsedPastNextLocationUpdateTimeInMS > 0)
            {
                if (locationUpdateListener.isGpsLocationEnabled() && locationUpdateListener.isGpsLocationPermissionGranted()) {
                    enableLocationUpdates(true);
                } else {
                    handleGpsTimeout();
                }
            }
            else if (!gpsTimeout && elapsedPastNextLocationUpdateTimeInMS > GPS_TIMEOUT)
            {
                if (savedLocationCandidate != null) {
                    Log.error("GPS timeout - using most accurate location received");
                    processLocation(savedLocationCandidate);
                } else {
                    handleGpsTimeout();
                }
            }
            else if (elapsedPastNextLocationUpdateTimeInMS > LOCATION_TIMEOUT)
            {
                if (savedLocationCandidate != null) {
                    Log.error("Location timeout - using most accurate location received");
                    processLocation(savedLocationCandidate);
                } else {
                    handleLocationTimeout();
                }
            }
        }

        // if no location in progress, process any pending activity updates
        if (!locationInProgress) {
            processPendingActivityUpdates();
        }
    }
}
