/*
 * Drives the Time Clock module through the app's screens after sign-in, and checks both what the
 * screen shows and what the server records. Each test signs in and opens the module with
 * openTimeClock. It then presses punch buttons with tap, which moves the shadow system clock
 * forward a second before every press. Server state is read back through statuses and status,
 * which look only at the first session returned by server.timekeepingSessions(101). Two tests open
 * a session from outside the app with clockInElsewhere, which gets a bearer token and posts a
 * start event straight to the server's API through post.
 */
package com.sollaren.customappbuilder.timekeeping;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.ui.activity.DropDownSearchActivity;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.view.CustomDropDown;
import com.sollaren.federal.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.function.Predicate;

/** Punching time through the Time Clock module's screens against the stand-in server. */
public class TimekeepingTest extends AppTest {

    /**
     * Depth-first search that tests a view before its children and returns the first match in
     * child order, or null when nothing in the tree matches. The predicate is also tried on the
     * root itself.
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Starts from the decor view of the current activity's window only, so views inside dialogs,
     * which have windows of their own, are not searched.
     */
    private View find(Predicate<View> p) {
        return find(host.current().getWindow().getDecorView(), p);
    }

    /** A tap a while after the last one (the punch buttons drop taps within half a second). */
    private void tap(int id) {
        // Moving the clock before the press, rather than after, means even the first tap of a test
        // sees time pass. A second tap on the same button, such as ending a break, then counts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        press(host.current().findViewById(id));
        // Gives the screen a second to react, so the caller's next read of visible texts sees the
        // new state.
        host.settle(1000);
    }

    /** Picks an item of the options menu the screen inflates. */
    private void menu(int id) {
        Activity a = host.current();
        // A fresh MenuBuilder is filled by the activity's own onCreatePanelMenu, so no real
        // options menu has to be open. The item is then selected by its id.
        Menu menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        host.settle(1000);
    }

    /** The device has a GPS fix. */
    private void gpsFix(double latitude, double longitude) {
        // The fix is installed as the GPS provider's last known location on the application's
        // LocationManager shadow. The test later expects these coordinates in both the
        // StartLocation and the EndLocation of the shift.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void openTimeClock() {
        // The module's entry is found by its tag, a Module named "Time Clock", not by its text or
        // id.
        press(find(v -> v.getTag() instanceof Module && "Time Clock".equals(((Module) v.getTag()).getName())));
        // Waits up to ten seconds for the timekeeping screen with its clock button, so the
        // caller's first tap finds the button.
        host.settle(10000, () -> host.current() instanceof TimekeepingActivity && host.current().findViewById(R.id.timekeeping_button_clock) != null);
    }

    private JsonArray statuses() {
        // An empty array while the server holds no session lets settle conditions read size 0
        // instead of failing on get(0). By contrast, status(i) throws until at least i+1 statuses
        // exist.
        JsonArray sessions = server.timekeepingSessions(101);
        return sessions.size() == 0 ? new JsonArray() : sessions.get(0).getAsJsonObject().getAsJsonArray("Statuses");
    }

    private JsonObject status(int i) {
        return statuses().get(i).getAsJsonObject();
    }

    private static OffsetDateTime time(JsonObject status, String key) {
        // Expects an ISO-8601 time with offset under the key, and fails if the key is missing.
        return OffsetDateTime.parse(status.get(key).getAsString());
    }

    @Test
    public void punchInBreakAndOut() throws Exception {
        signIn("worker1", "Pass1word");
        openTimeClock();
        assertTrue(host.visibleTexts().containsAll(asList("Clocked out", "Clock In")));

        // The fix is set before the clock-in tap so the start location can be taken from it.
        gpsFix(47.61, -122.33);
        tap(R.id.timekeeping_button_clock);
        assertTrue(host.visibleTexts().contains("Vehicle"));
        // Clocking in shows a form with a Vehicle drop-down, and pressing it opens the
        // DropDownSearchActivity list.
        press(find(v -> v instanceof CustomDropDown));
        host.settle(5000, () -> host.current() instanceof DropDownSearchActivity);
        // The extra half-second lets the list fill before "Van 2" is looked up.
        host.settle(500);
        View van = find(v -> v instanceof TextView && "Van 2".equals(((TextView) v).getText().toString()));
        while (!van.hasOnClickListeners()) van = (View) van.getParent();
        press(van);
        host.settle(3000, () -> host.current() instanceof TimekeepingActivity && host.visibleTexts().contains("Van 2"));
        tap(R.id.form_footer_button_send);
        assertTrue(host.visibleTexts().containsAll(asList("Clocked in", "Clock Out", "Start Break", "Start Lunch")));
        // The punch reaches the server in the background, so this polls up to 30 seconds until
        // exactly one status, the open shift, exists.
        assertTrue(host.settle(30000, () -> statuses().size() == 1));

        // The first tap starts a break and the second ends it, which gives the second status its
        // End.
        tap(R.id.timekeeping_button_break);
        assertTrue(host.visibleTexts().containsAll(asList("On break", "End Break")));
        tap(R.id.timekeeping_button_break);
        assertTrue(host.settle(30000, () -> statuses().size() == 2 && status(1).has("End")));

        tap(R.id.timekeeping_button_clock);
        assertTrue(host.visibleTexts().contains("Shift notes"));
        ((EditText) find(v -> v instanceof EditText)).setText("Van returned");
        tap(R.id.form_footer_button_send);
        host.show("clocked out");
        assertTrue(host.visibleTexts().containsAll(asList("Clocked out", "Clock In", "Clock Out", "Start Break", "End Break")));
        assertTrue(host.settle(30000, () -> status(0).has("End")));

        // Status 0 is the shift and status 1 the break. The order checks use !isBefore, so equal
        // times pass: break start is at or after shift start, break end at or after break start,
        // and shift end at or after break end.
        JsonObject shift = status(0), pause = status(1);
        assertEquals(1, shift.get("StatusId").getAsInt());
        assertEquals(2, pause.get("StatusId").getAsInt());
        // The recorded shift start must fall on a whole minute, with its seconds field equal to 0.
        assertEquals(0, time(shift, "Start").getSecond());
        assertTrue(!time(pause, "Start").isBefore(time(shift, "Start")));
        assertTrue(!time(pause, "End").isBefore(time(pause, "Start")));
        assertTrue(!time(shift, "End").isBefore(time(pause, "End")));
        // The start field values must hold the quoted string "2", and the end values the note
        // typed at clock-out.
        assertTrue(shift.get("StartFieldValues").toString().contains("\"2\""));
        assertTrue(shift.get("EndFieldValues").toString().contains("Van returned"));
        // Latitude at start and longitude at end both come from the one fix set earlier, compared
        // within 1e-6.
        assertEquals(47.61, shift.getAsJsonObject("StartLocation").get("Latitude").getAsDouble(), 1e-6);
        assertEquals(-122.33, shift.getAsJsonObject("EndLocation").get("Longitude").getAsDouble(), 1e-6);
        // Every punch of the day must land in one session, not open a new session each time.
        assertEquals(1, server.timekeepingSessions(101).size());
    }

    @Test
    public void sessionListAndDetail() throws Exception {
        signIn("worker1", "Pass1word");
        openTimeClock();
        // Clocks in without a GPS fix or a vehicle choice, then clocks out with only the note
        // filled.
        tap(R.id.timekeeping_button_clock);
        tap(R.id.form_footer_button_send);
        tap(R.id.timekeeping_button_clock);
        ((EditText) find(v -> v instanceof EditText)).setText("Van returned");
        tap(R.id.form_footer_button_send);
        assertTrue(host.settle(30000, () -> statuses().size() == 1 && status(0).has("End")));

        // Opens the session list through the options menu and waits up to three seconds for the
        // "Completed" entry.
        menu(R.id.timekeeping_menu_list);
        host.settle(3000, () -> host.visibleTexts().contains("Completed"));
        ListView list = host.current().findViewById(R.id.listview_timekeeping);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(host.visibleTexts().contains("Completed"));
        // Clicking the first row opens the session's detail, which lists its submissions by event.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle(1000);
        assertTrue(host.visibleTexts().containsAll(asList("Submissions", "Clock In", "Clock Out")));

        // Picks the event view whose tag is a TimekeepingEvent with isStart false, which is the
        // clock-out. Its preview loads HTML into a WebView, and the last data loaded must contain
        // the note.
        press(find(v -> v.getTag() instanceof TimekeepingEvent && !((TimekeepingEvent) v.getTag()).isStart()));
        host.settle(3000, () -> host.current() instanceof FormPreviewActivity);
        String html = shadowOf((WebView) host.current().findViewById(R.id.form_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Van returned"));
    }

    /** Another phone of the same user clocks in 90 minutes ago (session 7) through the server's API. */
    private void clockInElsewhere() throws Exception {
        // The start time is 90 minutes before now in UTC, cut to the whole minute. For example,
        // now 10:17:42 UTC gives 08:47:00.000, and the XXX pattern prints a UTC offset as Z.
        String at = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
                .format(OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES).minusMinutes(90));
        // Password grant in a form-style body. The access_token field of the JSON reply becomes
        // the bearer token for the start request.
        String token = new JsonParser().parse(post("/api/v1/token", "grant_type=password&username=worker1&password=Pass1word", null))
                .getAsJsonObject().get("access_token").getAsString();
        // Submits a start event whose SubmittedStatusId and RootSubmittedStatusId are both 7, with
        // StatusId 1 and IsStart true, at the time computed above.
        post("/api/v1/timekeeping/submit/start", "{\"CompanyModuleId\":1004,\"ModuleVersion\":\"1\",\"RootSubmittedStatusId\":7,"
                + "\"SubmittedStatusId\":7,\"StatusId\":1,\"IsStart\":true,\"SubmittedStartUTCDateTime\":\"" + at + "\"}", token);
    }

    private boolean clockedInSinceElsewhere() {
        // The elapsed time reads 1:30 or 1:31. Cutting the start to the minute moves it up to 59
        // seconds earlier, and the test itself takes time, so both minutes are accepted.
        return host.visibleTexts().stream().anyMatch(t -> t.matches("Clocked in for 1:3[01]"));
    }

    private String post(String path, String body, String token) throws Exception {
        // Writing a body after setDoOutput(true) sends a POST. getInputStream sends the request
        // and reads the reply, and it throws IOException on an error status, so a failed call
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void openSessionFromServer() throws Exception {
        // The outside session exists before sign-in, so the time clock opens already clocked in
        // with time counted from 90 minutes ago.
        clockInElsewhere();
        signIn("worker1", "Pass1word");
        openTimeClock();
        assertTrue(host.visibleTexts().containsAll(asList("Clocked in", "Clock Out")));
        assertTrue(clockedInSinceElsewhere());

        tap(R.id.timekeeping_button_clock);
        tap(R.id.form_footer_button_send);
        assertTrue(host.settle(30000, () -> status(0).has("End")));
        // Clocking out must end the outside session's own status rather than start a new session
        // or status.
        assertEquals(1, server.timekeepingSessions(101).size());
        assertEquals(1, statuses().size());
    }

    @Test
    public void failedPunchResetFromServer() throws Exception {
        signIn("worker1", "Pass1word");
        openTimeClock();
        // Here the screen is already open and clocked out when the outside session is created. The
        // app's clock-in then goes out while the server holds that session, and the test waits for
        // notification 1005.
        clockInElsewhere();
        tap(R.id.timekeeping_button_clock);
        tap(R.id.form_footer_button_send);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.current().getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(host.settle(30000, () -> notifications.getNotification(1005) != null));

        // The user taps the notification; the screen on top is single-top and gets the intent.
        notifications.getNotification(1005).contentIntent.send();
        // Sending the PendingIntent only records the activity start on the shadow application. The
        // recorded intent is then handed to the current activity through the instrumentation's
        // onNewIntent call.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host.current(), intent);
        host.settle(1000);
        assertTrue(host.visibleTexts().contains("Some time events could not be sent."));

        press(ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK));
        // After the dialog's OK, the screen must take the server's open session, with its elapsed
        // time of 1:30 or 1:31.
        assertTrue(host.settle(10000, this::clockedInSinceElsewhere));
        assertTrue(host.visibleTexts().containsAll(asList("Clocked in", "Clock Out")));
    }
}
