/*
 * Signs in with a data file whose tracking schedule mode is Always and plays the device's side
 * through DeviceServices: service starts, GPS requests, positions and clock jumps. The first test
 * gives three positions 61 minutes apart and checks each one goes through the app's transport
 * table to a locations post on the server, then that the history screen shows them as markers
 * joined by path segments, and that stopping tracking right after a restart returns. The second
 * test refuses the location permissions, then grants them and turns location off, checking the
 * notices posted and the events the server received.
 */
package com.sollaren.customappbuilder.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.host.DataFileVariant;
import com.sollaren.customappbuilder.host.DeviceServices;
import com.sollaren.customappbuilder.host.ShadowSupportMapFragment;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.ui.activity.LocationHistoryActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.federal.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** Location tracking: fixes from the GPS end on the server and in the location history. */
public class LocationTrackingTest extends AppTest {

    /**
     * Null when a test ends before creating it, which stopDevice allows for.
     */
    private DeviceServices device;

    /** The data file with a tracking schedule of Always. */
    @Override
    protected String dataFile() {
        // The edit goes to a temporary copy; GpsSettings.TrackingSchedule must exist in the data
        // file, or getAsJsonObject yields null and the change throws.
        return DataFileVariant.of(super.dataFile(), data -> data.getAsJsonObject("GpsSettings").getAsJsonObject("TrackingSchedule").addProperty("ScheduleMode", "Always"));
    }

    @After
    public void stopDevice() {
        if (device != null) device.stop();
    }

    @Test
    public void threeFixesReachServerAndHistory() throws Exception {
        device = new DeviceServices(host);
        signIn("worker1", "Pass1word");
        // After the permission prompts, the background tracking disclosure; its OK goes on to the menu's help.
        assertTrue("no disclosure: " + host.visibleTexts(), host.visibleTexts().contains(host.current().getString(R.string.gps_tracking_module_permission_info)));
        // Goes through press, so the dialog's positive button must be shown and enabled.
        press(ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive));
        assertTrue("no help: " + host.visibleTexts(), host.settle(5000, () -> host.visibleTexts().contains(host.current().getString(R.string.info_main_menu))));
        // device.settle also hands queued service starts to onStartCommand while it waits for a
        // GPS request.
        assertTrue("GPS not asked for", device.settle(20000, device::gpsRequested));
        // Notification 1003 must carry the app name as its title.
        assertEquals(host.current().getString(R.string.app_name), notification(1003).extras.getString(Notification.EXTRA_TITLE));
        double[][] points = {{47.6101, -122.3421}, {47.6205, -122.3493}, {47.6310, -122.3560}};
        for (int i = 0; i < points.length; i++) {
            if (i > 0) {
                // Moving the clock on fires the alarms due meanwhile, after which the app must ask
                // for GPS again before the next position is given.
                device.passTime(Duration.ofMinutes(61));
                assertTrue("GPS not asked for again", device.settle(20000, device::gpsRequested));
            }
            device.gpsFix(points[i][0], points[i][1], 10f);
            // The server's location count expected after this position: 1, 2, then 3.
            int sent = i + 1;
            if (i == 0) {
                // The fix waits in the queue until the transport thread is woken (a broadcast the main looper delivers).
                long end = System.currentTimeMillis() + 10000;
                while (queuedLocations() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
                assertEquals(1, queuedLocations());
                assertEquals(0, locations().size());
            }
            // Done only when the server holds exactly that many positions and no location rows
            // remain queued.
            assertTrue("fix not on the server", device.settle(20000, () -> locations().size() == sent && queuedLocations() == 0));
        }
        JsonArray onServer = locations();
        for (int i = 0; i < points.length; i++) {
            JsonObject p = onServer.get(i).getAsJsonObject();
            // Positions must reach the server in the order given, each coordinate within 1e-9
            // degrees.
            assertEquals(points[i][0], p.get("Latitude").getAsDouble(), 1e-9);
            assertEquals(points[i][1], p.get("Longitude").getAsDouble(), 1e-9);
        }
        MainActivity main = (MainActivity) host.current();
        // Calls the menu handler directly with the item taken from the shadow's options menu.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.main_menu_location_history));
        assertTrue("no history screen", device.settle(10000, () -> host.current() instanceof LocationHistoryActivity));
        // The map proxy records markers in the order the app adds them.
        assertTrue("no markers", device.settle(10000, () -> ShadowSupportMapFragment.markers.size() == points.length));
        for (int i = 0; i < points.length; i++) {
            assertEquals(new LatLng(points[i][0], points[i][1]), ShadowSupportMapFragment.markers.get(i));
        }
        // Three markers give two path segments, and the first segment ends at the second marker.
        assertEquals(points.length - 1, ShadowSupportMapFragment.paths.size());
        assertEquals(ShadowSupportMapFragment.markers.get(1), ShadowSupportMapFragment.paths.get(0).get(1));

        // Tracking stopped right after it is started ends at once.
        LocationService service = MainApp.getInstance().getLocationService();
        // Runs on its own thread so a hang shows as a live thread after the 10 s join instead of
        // blocking the test.
        Thread restart = new Thread(() -> {
            service.stopTracking();
            service.startTracking();
            service.stopTracking();
        });
        restart.start();
        restart.join(10000);
        assertFalse("stopTracking hangs", restart.isAlive());
    }

    @Test
    public void refusedPermissionAndLocationOffGetTheirNotices() throws Exception {
        device = new DeviceServices(host);
        // Both location permissions get Deny at the prompt; any other permission asked for is
        // still granted.
        host.refuse(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("worker1", "Pass1word");
        // Moves the clock in 5 s steps until the server has exactly one event each of types 1 and
        // 2, within 30 s of real time.
        assertTrue("no location event", device.passTimeUntil(Duration.ofSeconds(5), 30000, () -> events(1) == 1 && events(2) == 1));
        assertEquals(host.current().getString(R.string.location_permission_disabled), locationNotice());

        // Clears earlier notifications so the next read of notification 1006 sees only one posted
        // after this point.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        // Granted directly with no prompt, then location is switched off, so the next notice must
        // be the one for location being disabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(device.locationManager()).setLocationEnabled(false);
        assertTrue("no notice for location off", device.passTimeUntil(Duration.ofSeconds(5), 30000, () -> locationNotice() != null));
        assertEquals(host.current().getString(R.string.location_disabled), locationNotice());
        // A second event of type 1 shows the change also reached the server.
        assertTrue(device.settle(10000, () -> events(1) == 2));
    }

    /**
     * Null when no notification with that id is posted.
     */
    private static Notification notification(int id) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String locationNotice() {
        Notification notice = notification(1006);
        return notice == null ? null : notice.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The events of a type the server received. */
    private int events(int type) {
        int count = 0;
        // Each events post has a Body array; events are counted over every post and every entry in
        // it.
        for (JsonElement post : server.posted("events")) {
            for (JsonElement event : post.getAsJsonObject().getAsJsonArray("Body")) {
                if (event.getAsJsonObject().get("EventType").getAsInt() == type) count++;
            }
        }
        return count;
    }

    /** Rows of the location kind (10) in the app's transport queue, read from its database files. */
    private static long queuedLocations() {
        long rows = 0;
        // The parent of any database path is the app's databases directory.
        File dir = RuntimeEnvironment.getApplication().getDatabasePath("any").getParentFile();
        // The transport table is looked up in every .db file; a file without it throws
        // SQLiteException and adds nothing.
        for (File file : dir.listFiles((d, n) -> n.endsWith(".db"))) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                rows += DatabaseUtils.queryNumEntries(db, "transport", "data_type=?", new String[] {"10"});
            } catch (SQLiteException noQueue) {
                // not the user's database
            }
        }
        return rows;
    }

    private JsonArray locations() {
        JsonArray all = new JsonArray();
        // Joins the Body arrays of all locations posts in the order server.posted lists them, so
        // index i is compared with the i-th position given.
        for (JsonElement post : server.posted("locations")) {
            all.addAll(post.getAsJsonObject().getAsJsonArray("Body"));
        }
        return all;
    }
}
