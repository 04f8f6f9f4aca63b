package com.sollaren.customappbuilder.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's side of the app's services, played by the host: a bound service is created for
 * real, each intent started for a running service reaches its onStartCommand, alarms fire when
 * due, and the GPS receiver gives fixes.
 */
public class DeviceServices {

    private final Host host;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> waiting = new ArrayList<>();
    private int startId;

    public DeviceServices(Host host) {
        this.host = host;
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowAlarmManager.setAutoSchedule(true);
    }

    public void stop() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Runs the app as Host.settle does, handing started intents to their services. */
    public boolean settle(long millis, BooleanSupplier until) {
        return host.settle(millis, () -> {
            deliverStarts();
            return until.getAsBoolean();
        });
    }

    /** Lets the device's clock run on (the phone lying in a pocket); alarms due meanwhile fire. */
    public void passTime(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        deliverStarts();
    }

    /** Lets the clock run on in steps, the app working between them, until the condition holds. */
    public boolean passTimeUntil(Duration step, long millis, BooleanSupplier until) {
        return settle(millis, () -> {
            passTime(step);
            return until.getAsBoolean();
        });
    }

    /** The GPS receiver's fix at the device's current time, handed to the service that asked for it. */
    public void gpsFix(double latitude, double longitude, float accuracyMeters) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracyMeters);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        deliverStarts();
    }

    public boolean gpsRequested() {
        return !shadowOf(locationManager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty();
    }

    public LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    private void deliverStarts() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            waiting.add(next);
        }
        for (int i = 0; i < waiting.size(); ) {
            Service service = running(waiting.get(i).getComponent());
            if (service == null) {
                i++;
            } else {
                service.onStartCommand(waiting.remove(i), 0, ++startId);
            }
        }
    }

    private Service running(ComponentName component) {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<ComponentName, Object> records = ReflectionHelpers.getField(ReflectionHelpers.getField(instrumentation, "realBoundServices"), "records");
        Object record = records.get(component);
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }
}
