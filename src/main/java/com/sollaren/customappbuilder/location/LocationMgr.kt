/*
 * Keeps one shared set of GPS and network location listeners on an Android LocationManager and
 * answers last-known-location queries from its cached fixes. init must run first: it stores the
 * manager, clears any earlier state and subscribes to a local TRACKING_STATUS broadcast. When that
 * broadcast reports fast tracking, the updates are switched off. When fast tracking ends, they are
 * switched back on if an external caller had asked for them. The enable and disable calls are
 * synchronized on the object and share the flags below. getLastKnownLocation tries GPS first, then
 * network, and filters out old or zero-coordinate fixes.
 */
package com.sollaren.customappbuilder.location

import android.Manifest.permission
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.sollaren.customappbuilder.models.Position
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.PermissionManager
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility
import com.sollaren.customappbuilder.utilities.Utilities

import org.slf4j.LoggerFactory

/**
 * Handles main interaction with locationManager
 */
object LocationMgr {
    private val Log = LoggerFactory.getLogger(LocationMgr::class.java)
    /**
     * Held so that a later init can unregister the previous receiver before it registers a new
     * one.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    private var locationManager: LocationManager? = null
    /**
     * Set only by the broadcast receiver; while true, enableLocationUpdates refuses to start
     * listeners.
     */
    private var fastTrackingActive = false
    /**
     * Remembers that an outside caller wants updates, so they can be restored after fast tracking
     * ends, even if the request arrived while fast tracking was on.
     */
    private var enabledByExternalCaller = false
    /**
     * True only while at least one listener has been registered with the manager; guards against
     * registering twice or removing when nothing is registered.
     */
    private var locationUpdatesEnabled = false
    const val LOCATION_UPDATE_RATE_MS: Long = 50000 // 50 seconds
    /**
     * 50000 + 20000 = 70000 ms, so a cached fix may be up to one update interval plus 20 seconds
     * old.
     */
    const val DEFAULT_MAX_LOCATION_AGE_MS: Long = LOCATION_UPDATE_RATE_MS + 20000 // Add 20 seconds

    /**
     * Add listeners that will monitor for changes to tracking status.
     *
     * @param context Parent [Context]
     */
    private fun registerTrackingStatusBroadcastReceiver(context: Context) {
        // Resets the fast-tracking flag, since a new receiver has not yet heard any status
        // broadcast.
        fastTrackingActive = false
        // Unregisters an earlier receiver, so repeated init calls do not leave several receivers
        // reacting to the same broadcast.
        broadcastReceiver?.let { LocalBroadcastManager.getInstance(context).unregisterReceiver(it) }

        broadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Ignores intents whose action Utilities.validateIntentAction does not accept for
                // TRACKING_STATUS.
                if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.TRACKING_STATUS", null)) {
                    // A missing extra counts as false, so an empty status broadcast ends fast
                    // tracking.
                    fastTrackingActive = intent?.getBooleanExtra("com.sollaren.customappbuilder.broadcast.FAST_TRACKING_ACTIVE", false) == true
                    if (fastTrackingActive) {
                        // Passes false so that the outside caller's request stays recorded and can
                        // be restored later.
                        disableLocationUpdates(false)
                    } else if (enabledByExternalCaller) {
                        // Re-enables only if an outside caller had asked for updates; otherwise
                        // they stay off after fast tracking ends.
                        enableLocationUpdates(context!!, false)
                    }
                }
            }
        }
        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(context).registerReceiver(it, IntentFilter("com.sollaren.customappbuilder.broadcast.TRACKING_STATUS"))
        }

    }

    /**
     * Sets up the location managers.
     *
     * @param context Parent [Context]
     * @param locationManager Android [LocationManager]
     */
    fun init(context: Context, locationManager: LocationManager) {
        Log.debug("initialize(): Enter")
        // Must be set before the disable call, which returns early while the manager is null.
        this.locationManager = locationManager
        // Passing true clears any earlier external request and removes listeners left from a
        // previous init; on the first call it only logs "Not enabled".
        disableLocationUpdates(true)
        registerTrackingStatusBroadcastReceiver(context)
    }

    /**
     * Shut down the location managers.
     */
    @Synchronized
    fun disableLocationUpdates(disabledByExternalCaller: Boolean) {
        Log.debug("disableLocationUpdates(): Enter")

        if (locationManager == null) {
            Log.error("disableLocationUpdates(): Must call initialize first")
            return
        }

        // The external request is cleared even when updates are already off, before the enabled
        // check can return.
        if (disabledByExternalCaller) {
            enabledByExternalCaller = false
        }
        if (!locationUpdatesEnabled) {
            Log.error("disableLocationUpdates(): Not enabled")
            return
        }

        locationUpdatesEnabled = false

        // Removal needs the same listener instances that enableLocationUpdates registered, which
        // is why they are fixed fields.
        locationManager!!.removeUpdates(locationListenerGps)
        locationManager!!.removeUpdates(locationListenerNetwork)

    }

    /**
     * Initialize location listeners that monitor location changes.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun enableLocationUpdates(context: Context, enabledByExternalCaller: Boolean) {
        Log.debug("enableLocationUpdates(): Enter")

        if (locationManager == null) {
            Log.error("enableLocationUpdates(): Must call initialize first")
            return
        }
        // Recorded before the fast-tracking check, so a request made during fast tracking is later
        // honoured by the broadcast receiver.
        if (enabledByExternalCaller) {
            this.enabledByExternalCaller = true
        }
        if (fastTrackingActive) {
            Log.error("enableLocationUpdates(): Fast tracking is active")
            return
        }
        if (locationUpdatesEnabled) {
            Log.error("enableLocationUpdates(): Already enabled")
            return
        }
        // Both providers are checked up front; if neither is on, nothing is registered and the
        // state stays disabled.
        val gpsProviderEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkProviderEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!gpsProviderEnabled && !networkProviderEnabled) {
            Log.error("enableLocationUpdates(): All location providers disabled")
            return
        }

        // Fine permission pairs with GPS and coarse permission with network; each pair is judged
        // separately below.
        var gpsPermissionsGranted = PermissionManager.checkPermission(context, permission.ACCESS_FINE_LOCATION)
        var networkPermissionsGranted = PermissionManager.checkPermission(context, permission.ACCESS_COARSE_LOCATION)
        if (!gpsPermissionsGranted && !networkPermissionsGranted) {
            Log.error("enableLocationUpdates(): All location provider permissions denied")
            return
        }

        // True only if some provider is both on and permitted. With GPS on but fine permission
        // denied, and network off but coarse permission granted, both early checks pass, yet this
        // is false and no listener is registered.
        this.locationUpdatesEnabled = (gpsProviderEnabled && gpsPermissionsGranted) || (networkProviderEnabled && networkPermissionsGranted)

        // Requests a fix at most every 50000 ms, with a minimum distance of 0, so movement alone
        // does not suppress updates.
        if (gpsProviderEnabled && gpsPermissionsGranted) {
            locationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_RATE_MS,
                0f,
                locationListenerGps
            )
        } else {
            if (!gpsProviderEnabled) {
                Log.error("enableLocationUpdates(): GPS location provider disabled")
            }
            if (!gpsPermissionsGranted) {
                Log.error("enableLocationUpdates(): GPS location provider permissions denied")
            }
        }
        // Handled independently of GPS, so both listeners can be active at once, or only one of
        // them.
        if (networkProviderEnabled && networkPermissionsGranted){
            locationManager!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                LOCATION_UPDATE_RATE_MS,
                0f,
                locationListenerNetwork
            )
        } else {
            if (!networkProviderEnabled) {
                Log.error("enableLocationUpdates(): Network location provider disabled")
            }
            if (!networkPermissionsGranted) {
                Log.error("enableLocationUpdates(): Network location provider permissions denied")
            }
        }

    }

    /**
     * Checks whether or not location updates are enabled.
     *
     * @return `true` if enabled, otherwise `false`
     */
    val isLocationUpdatesEnabled: Boolean
        get() = this.locationUpdatesEnabled

    /**
     * Attempts to retrieve the last known location.  First check for a location from the GPS provider.
     * If that fails then the location will be retrieved from the Network provider.
     *
     * @return The last known location, or `null` if not available or disabled, or permission is denied
     */
    @Suppress("DEPRECATION")
    @JvmOverloads
    fun getLastKnownLocation(context: Context, maxAgeMs: Long = DEFAULT_MAX_LOCATION_AGE_MS): Location? {
        Log.debug("getLastKnownLocation(): Enter")

        if (locationManager == null) {
            Log.error("getLastKnownLocation(): Must call initialize first")
            return null
        }

        // Any exception from the permission checks or the manager is logged and leads to a null
        // return instead of propagating.
        try {
            if (PermissionManager.checkPermission(context, permission.ACCESS_FINE_LOCATION)) {
                // The elvis branch runs only when the provider has no cached fix, since the let
                // block otherwise ends in Unit; an accepted fix leaves the whole method through
                // the inner return.
                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { location ->
                    val ageMs = System.currentTimeMillis() - location.time
                    // For example, with the default 70000 ms limit, a fix taken 80 s ago is
                    // rejected and the network provider is tried. A fix stamped later than the
                    // current clock gives a negative age and passes.
                    if (ageMs <= maxAgeMs) {
                        Log.debug("getLastKnownLocation(): GPS last known loc age {} <= {} - ok", ageMs, maxAgeMs)
                        // A fix for which Utilities.isZeroLatLon reports true is rejected, and the
                        // code falls through to the network provider.
                        if (!Utilities.isZeroLatLon(location.latitude, location.longitude)) {
                            // The full location is logged only when
                            // BuildConfigUtils.isCabInternal() returns true.
                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("getLastKnownLocation(): GPS location used: {}", location)
                            }
                            return location
                        } else {
                            Log.debug("getLastKnownLocation(): GPS last known loc has zeros")
                        }
                    } else {
                        Log.debug("getLastKnownLocation(): GPS last known loc age {} > {} - too old", ageMs, maxAgeMs)
                    }
                } ?: Log.debug("getLastKnownLocation(): No GPS last known loc exists")
            } else {
                Log.error("getLastKnownLocation(): GPS location permission denied")
            }

            // Reached when GPS gave nothing usable or fine permission is denied; the network fix
            // goes through the same age and zero checks.
            if (PermissionManager.checkPermission(context, permission.ACCESS_COARSE_LOCATION)) {
                locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { location ->
                    val ageMs = System.currentTimeMillis() - location.time
                    if (ageMs <= maxAgeMs) {
                        Log.debug("getLastKnownLocation(): Network last known loc age {} <= {} - ok", ageMs, maxAgeMs)
                        if (!Utilities.isZeroLatLon(location.latitude, location.longitude)) {
                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("getLastKnownLocation(): Network location used: {}", location)
                            }
                            return location
                        } else {
                            Log.debug("getLastKnownLocation(): Network last known loc has zeros")
                        }
                    } else {
                        Log.debug("getLastKnownLocation(): Network last known loc age {} > {} - too old", ageMs, maxAgeMs)
                    }

                } ?: Log.debug("getLastKnownLocation(): No network last known loc exists")
            } else {
                Log.error("getLastKnownLocation(): Network location permission denied")
            }
        } catch (e: Exception) {
            Log.error("getLastKnownLocation(): Error getting last known location: {}", e)
        }

        // Null covers every failure: no manager, no permissions, no cached fix, a fix too old or
        // at zero coordinates, or an exception.
        return null
    }

    /**
     * Attempts to retrieve the last known location.
     *
     * @return The last known location converted into [com.sollaren.customappbuilder.models.Location] model, or `null` if not available or disabled, or permission is denied
     */
    @JvmOverloads
    fun getLastKnownModelLocation(context: Context, maxAgeMs: Long = DEFAULT_MAX_LOCATION_AGE_MS): com.sollaren.customappbuilder.models.Location? {
        // Uses the same lookup and limits as getLastKnownLocation and copies only latitude and
        // longitude into a new model object.
        return getLastKnownLocation(context, maxAgeMs)?.let { location ->
            val loc = com.sollaren.customappbuilder.models.Location()
            loc.latitude = location.latitude
            loc.longitude = location.longitude
            loc
        }
    }

    /**
     * Attempts to retrieve the last known location.
     *
     * @return The last known location converted into [Position] model, or `null` if not available or disabled, or permission is denied
     */
    @JvmOverloads
    fun getLastKnownModelPosition(context: Context, maxAgeMs: Long = DEFAULT_MAX_LOCATION_AGE_MS): Position? {
        // Uses the same lookup and limits, so this returns null in exactly the cases
        // getLastKnownLocation does.
        return getLastKnownLocation(context, maxAgeMs)?.let { location ->
            Position.fromLocation(location)
        }
    }

    /**
     * Registered for GPS in enableLocationUpdates and removed in disableLocationUpdates; it stores
     * no fix, so last-known queries read the manager's cache instead.
     */
    val locationListenerGps: LocationListener = object : LocationListener {

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
         */
        override fun onProviderDisabled(provider: String) {
            // Do nothing
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
         */
        override fun onProviderEnabled(provider: String) {
            // Do nothing
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
         */
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            // Do nothing
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onLocationChanged(android.location.Location)
         */
        override fun onLocationChanged(location: Location) {
            // The fix is passed through SanitizedLocationUtility before it is logged, and is then
            // discarded.
            Log.debug("onLocationChanged(): {}", SanitizedLocationUtility.toString(location))
        }
    }

    /**
     * The network counterpart of locationListenerGps, registered and removed alongside it; it
     * keeps no state either.
     */
    val locationListenerNetwork: LocationListener = object : LocationListener {

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
         */
        override fun onProviderDisabled(provider: String) {
            // Do nothing
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
         */
        override fun onProviderEnabled(provider: String) {
            // Do nothing
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
         */
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            // Do nothing
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onLocationChanged(android.location.Location)
         */
        override fun onLocationChanged(location: Location) {
            // The fix is logged only in the form SanitizedLocationUtility.toString gives it; it is
            // not kept or forwarded.
            Log.debug("onLocationChanged(): {}", SanitizedLocationUtility.toString(location))
        }
    }
}
