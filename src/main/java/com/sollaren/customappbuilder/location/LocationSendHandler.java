/*
 * Builds one LocationData record from each Android Location, with a checked timestamp, battery,
 * activity, signal and network details. It then either holds the record in a cache or submits it
 * through IDataAccess. Records made on an initial-movement detect wait in cachedLocationDataList.
 * The next regular location flushes the cache first, then itself, as one batch. Every submitted
 * record takes the next value of a counter that wraps from 255 to 0 and is shared across calls, so
 * cached and regular records are numbered in the order they are sent.
 */
package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.location.Location;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.ActivityStateType;
import com.sollaren.customappbuilder.models.BatteryStatusType;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.SystemTimeProvider;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSendHandler implements ILocationSendHandler {
    public static final String      AUTO_TIME = "AutoTime";
    public static final String      AUTO_TIME_ZONE = "AutoTimeZone";
    public static final String      BAD_TIME = "BadTime";
    /**
     * Thirty minutes: a cached record whose user time is at least this old, by the dataAccess
     * clock, is dropped before caching or sending.
     */
    public static final long        MAX_CACHED_LOCATION_DATA_AGE_MS = 1800000L;
    /**
     * One hour: when the verified system clock and a location's time differ by more than this, in
     * either direction, the location time is replaced.
     */
    public static final long        MAX_TIME_ERROR_MS = 3600000;
    public static final String      NETWORK_INFO = "NetworkInfo";
    public static final String      NETWORK_TYPE = "NetworkType";

    private static final Logger     Log = LoggerFactory.getLogger(LocationSendHandler.class);
    /**
     * Highest sequence number; incSequenceValue wraps to 0 after it, so values stay within 0..255.
     */
    private static final int        MAX_SEQUENCE_VALUE = 255;

    /**
     * Holds initial-movement records until the next regular location sends them; it is emptied
     * only by that flush or by age filtering.
     */
    private ArrayList<LocationData> cachedLocationDataList;
    private Context                 context;
    private IDataAccess             dataAccess;
    private DateTimeFormatter       dateTimeFormatterISO = ISODateTimeFormat.dateTimeNoMillis();
    /**
     * Working batch for a single submission; send clears it before building the batch and again
     * after submitting.
     */
    private ArrayList<LocationData> locationDataList;
    private NetworkMonitor          networkMonitor;
    /**
     * Prints the clock error in the validateLocationTime log with d, h, m and s suffixes.
     */
    private PeriodFormatter         periodFormatter = new PeriodFormatterBuilder()
                                                          .appendDays()
                                                          .appendSuffix("d ")
                                                          .appendHours()
                                                          .appendSuffix("h ")
                                                          .appendMinutes()
                                                          .appendSuffix("m ")
                                                          .appendSecondsWithMillis()
                                                          .appendSuffix("s")
                                                          .toFormatter();
    /**
     * Next sequence number to hand out; it persists across send calls.
     */
    private int                     sequenceValue = 0;
    private SystemTimeProvider      systemTimeProvider;

    //
    // Constructor
    //

    public LocationSendHandler(Context context, IDataAccess dataAccess, SystemTimeProvider systemTimeProvider) {
        this.context = context;
        this.dataAccess = dataAccess;
        this.systemTimeProvider = systemTimeProvider;

        // The NetworkMonitor instance supplies the RSSI, connectivity and network type that send
        // copies into each record.
        networkMonitor = NetworkMonitor.getInstance();
        networkMonitor.init(context);

        cachedLocationDataList = new ArrayList<>();
        locationDataList = new ArrayList<>();
    }

    //
    // Private Methods
    //

    private void filterOldLocations(ArrayList<LocationData> locationList, long maxAgeMillis) {
        Iterator<LocationData>  iterator;
        LocationData            locationData;
        long                    systemTimeUtc;
        long                    userTimeMillis;

        // Uses the dataAccess clock rather than systemTimeProvider, and removes through the
        // iterator so the list can be changed during the walk. Example: now 10:40 UTC and a user
        // time of 10:10 UTC gives an age of exactly 1800000 ms, which meets the >= test and is
        // removed.
        systemTimeUtc = dataAccess.currentTimeMillis();
        iterator = locationList.iterator();
        while(iterator.hasNext()) {
            locationData = iterator.next();
            userTimeMillis = locationData.getUserTime().toDateTime(DateTimeZone.UTC).getMillis();
            if(systemTimeUtc - userTimeMillis >= maxAgeMillis) {
                Log.debug("filterOldLocations(): Removing old location: {}", locationData.getUserTime());
                iterator.remove();
            }
        }
    }

    /**
     * Example: 255 becomes 256, which fails the range check and resets to 0.
     */
    private void incSequenceValue() {
        sequenceValue++;
        if(sequenceValue > MAX_SEQUENCE_VALUE) {
            sequenceValue = 0;
        }
    }

    /**
     * Compares instants with isEqual, so equal moments in different zones still count as
     * duplicates. It returns on the first match.
     */
    private boolean isDuplicateTime(ArrayList<LocationData> locationList, LocationData locationData) {
        for(LocationData cachedLocationData : locationList) {
            if(locationData.getUserTime().isEqual(cachedLocationData.getUserTime())) {
                Log.debug("isDuplicateTime(): Location time is already cached: {}", locationData.getUserTime());
                return true;
            }
        }

        return false;
    }

    /**
     * Numbers records in list order, starting from the current counter. Example: with the counter
     * at 254 and three cached records, they get 254, 255 and 0, and the counter ends at 1.
     */
    private void updateSequenceValues(ArrayList<LocationData> locationList) {
        for(LocationData locationData : locationList) {
            locationData.setSeqValue(sequenceValue);
            incSequenceValue();
        }
    }

    private void validateLocationTime(LocationData locationData) {
        SystemTimeProvider.TimeResult systemTime;
        long                     timeError;
        String                   locationTime;
        String                   actualTime;
        String                   errorPeriod;

        // The check only runs when the provider reports a valid time; the difference is taken as
        // an absolute value.
        systemTime = this.systemTimeProvider.getSystemTime();
        if(systemTime.isValid()) {
            timeError = Math.abs(locationData.getUserTime().getMillis() - systemTime.getTimeUtc());
            if(timeError > MAX_TIME_ERROR_MS) {
                locationTime = dateTimeFormatterISO.print(locationData.getUserTime());
                actualTime = dateTimeFormatterISO.print(systemTime.getTimeUtc());
                errorPeriod = periodFormatter.print(new Period(timeError));
                Log.error("validateLocationTime(): bad time={} good time={} error={}",
                    locationTime, actualTime, errorPeriod);
                // The record takes the verified time, and the rejected time is kept in debug info
                // under BAD_TIME. An error of exactly one hour is left unchanged.
                locationData.setUserTime(new DateTime(systemTime.getTimeUtc()));
                locationData.getDebugInfo().put(BAD_TIME, locationTime);
            }
        } else {
            // We couldn't verify the location's time so add this info to debug info
            locationData.getDebugInfo().put(AUTO_TIME, String.valueOf(systemTime.getAutoTimeEnabled()));
            // With no trusted clock, the device's automatic time and time-zone settings are
            // recorded instead, for later diagnosis.
            locationData.getDebugInfo().put(AUTO_TIME_ZONE, String.valueOf(systemTime.getAutoTimeZoneEnabled()));
        }
    }

    //
    // ILocationSendHandler Implementation
    //

    @Override
    public void send(Location location, double speedMph, boolean locationCorrelationValue, int heading,
                     ActivityUpdate activityUpdate) {
        LocationData locationData = new LocationData();

        // The time is validated before any other field is filled, so the record carries the
        // corrected time from here on.
        locationData.setUserTime(new DateTime(location.getTime()));
        validateLocationTime(locationData);
        locationData.setLatitude(location.getLatitude());
        locationData.setLongitude(location.getLongitude());
        locationData.setSpeedMph(speedMph);
        locationData.setHeading((short) heading);
        // Adding .5 before the int cast rounds non-negative heights to the nearest foot; for
        // example 100.4 ft becomes 100 and 100.6 ft becomes 101.
        locationData.setAltitudeFt((int) (Utilities.metersToFeet(location.getAltitude()) + .5));
        // Accuracy is rounded the same way, then clamped by validateLocationAccuracy into the
        // range a short can hold.
        locationData.setLocationAccuracyFt(validateLocationAccuracy((int) (Utilities.metersToFeet(location.getAccuracy()) + .5)));
        locationData.setLocationProvider(location.getProvider());

        // A level above 100 is read as charging with 100 added. For example, 185 becomes Charging
        // at 85 and 60 becomes NotCharging at 60.
        int batteryLevel = Utilities.getBatteryLevel(context);
        locationData.setBatteryStatus(batteryLevel > 100 ? BatteryStatusType.Charging : BatteryStatusType.NotCharging);
        batteryLevel = batteryLevel > 100 ? (batteryLevel - 100) : batteryLevel;
        locationData.setBatteryLevel((byte) batteryLevel);

        // activityUpdate decides moving or still from the computed speed and the correlation flag.
        locationData.setActivityState(activityUpdate.isMoving(speedMph, locationCorrelationValue)
            ? ActivityStateType.Moving
            : ActivityStateType.Still);
        locationData.setActivityConfidence(activityUpdate.getConfidence());

        locationData.setRSSI((short) networkMonitor.getRssi());
        locationData.setNetworkConnected(networkMonitor.isNetworkDataAvailable());

        // Add network information to the debug info
        locationData.getDebugInfo().put(NETWORK_TYPE, networkMonitor.getNetworkTypeName());
        locationData.getDebugInfo().put(NETWORK_INFO, networkMonitor.getNetworkInfo());

        // In this branch nothing is submitted and no sequence number is taken. Confidence is
        // forced to 100, a record whose time matches a cached one is discarded, and the cache is
        // pruned by age after each add.
        if(activityUpdate.isInitialMovementDetect()) {
            // This is the first movement detected, cache the location's data so it can be sent later
            Log.debug("send(): Caching location data");
            locationData.setActivityConfidence(100);
            if(!isDuplicateTime(cachedLocationDataList, locationData)) {
                cachedLocationDataList.add(locationData);
                filterOldLocations(cachedLocationDataList, MAX_CACHED_LOCATION_DATA_AGE_MS);
            }

        } else {
            // This is a regular location, send it now
            locationDataList.clear();

            // First send any cached locations
            if(!cachedLocationDataList.isEmpty()) {
                // The cache is pruned again before flushing, so records that aged past thirty
                // minutes while waiting are never sent; if all of them expire, only the current
                // record goes out.
                Log.debug("send(): Cached location data present");
                filterOldLocations(cachedLocationDataList, MAX_CACHED_LOCATION_DATA_AGE_MS);
                if(!cachedLocationDataList.isEmpty()) {
                    Log.debug("send(): Sending {} cached locations", cachedLocationDataList.size());
                    // Cached records are numbered before the current one, so sequence values rise
                    // in send order.
                    updateSequenceValues(cachedLocationDataList);
                    locationDataList.addAll(cachedLocationDataList);

                    // Clear out cached locations
                    cachedLocationDataList.clear();
                }
            }

            // Now add this regular location and send it
            locationData.setSeqValue(sequenceValue);
            // The counter advances whether or not the batch is submitted below.
            incSequenceValue();
            locationDataList.add(locationData);
            // A result of 0 means tracking is enabled. Otherwise the whole batch, including
            // records just taken from the cache, is dropped when the list is cleared.
            if(dataAccess.shouldBeTracking() == 0) {
                dataAccess.submitLocationData(locationDataList);
            } else {
                Log.debug("send(): Tracking not enabled, won't send location(s)");
            }

            // Clear out the master location list
            locationDataList.clear();
        }
    }

    /**
     * Clamps into 0..Short.MAX_VALUE; for example 40000 returns 32767 and -3 returns 0.
     */
    private short validateLocationAccuracy(int locationAccuracyFt) {
        if (locationAccuracyFt > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        } else {
            if(locationAccuracyFt < 0) {
                return 0;
            }
        }

        return (short) locationAccuracyFt;
    }
}
