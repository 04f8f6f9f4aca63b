package com.sollaren.customappbuilder.timekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.federal.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.function.Predicate;

/** Punching time through the Time Clock module's screens against the stand-in server. */
public class TimekeepingTest extends AppTest {

    /** The device runs the app in its default process, where WorkManager runs the queued work. */
    @Before
    public void defaultProcess() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    private View find(Predicate<View> p) {
        return find(host.current().getWindow().getDecorView(), p);
    }

    /** A tap a while after the last one (the punch buttons drop taps within half a second). */
    private void tap(int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        host.current().findViewById(id).performClick();
        host.settle(1000);
    }

    /** Picks an item of the options menu the screen inflates. */
    private void menu(int id) {
        Activity a = host.current();
        Menu menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        host.settle(1000);
    }

    private void openTimeClock() {
        find(v -> v.getTag() instanceof Module && "Time Clock".equals(((Module) v.getTag()).getName())).performClick();
        host.settle(10000, () -> host.current() instanceof TimekeepingActivity && host.current().findViewById(R.id.timekeeping_button_clock) != null);
    }

    private JsonArray statuses() {
        JsonArray sessions = server.timekeepingSessions(101);
        return sessions.size() == 0 ? new JsonArray() : sessions.get(0).getAsJsonObject().getAsJsonArray("Statuses");
    }

    private JsonObject status(int i) {
        return statuses().get(i).getAsJsonObject();
    }

    private static OffsetDateTime time(JsonObject status, String key) {
        return OffsetDateTime.parse(status.get(key).getAsString());
    }

    @Test
    public void punchInBreakAndOut() throws Exception {
        signIn("worker1", "Pass1word");
        openTimeClock();
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Clocked out", "Clock In")));

        tap(R.id.timekeeping_button_clock);
        assertTrue(host.visibleTexts().contains("Vehicle"));
        tap(R.id.form_footer_button_send);
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Clocked in", "Clock Out", "Start Break", "Start Lunch")));
        assertTrue(host.settle(30000, () -> statuses().size() == 1));

        tap(R.id.timekeeping_button_break);
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("On break", "End Break")));
        tap(R.id.timekeeping_button_break);
        assertTrue(host.settle(30000, () -> statuses().size() == 2 && status(1).has("End")));

        tap(R.id.timekeeping_button_clock);
        assertTrue(host.visibleTexts().contains("Shift notes"));
        ((EditText) find(v -> v instanceof EditText)).setText("Van returned");
        tap(R.id.form_footer_button_send);
        host.show("clocked out");
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Clocked out", "Clock In", "Clock Out", "Start Break", "End Break")));
        assertTrue(host.settle(30000, () -> status(0).has("End")));

        JsonObject shift = status(0), pause = status(1);
        assertEquals(1, shift.get("StatusId").getAsInt());
        assertEquals(2, pause.get("StatusId").getAsInt());
        assertEquals(0, time(shift, "Start").getSecond());
        assertTrue(!time(pause, "Start").isBefore(time(shift, "Start")));
        assertTrue(!time(pause, "End").isBefore(time(pause, "Start")));
        assertTrue(!time(shift, "End").isBefore(time(pause, "End")));
        assertTrue(shift.get("EndFieldValues").toString().contains("Van returned"));
        assertTrue(server.timekeepingSessions(101).size() == 1);
    }

    @Test
    public void sessionListAndDetail() throws Exception {
        signIn("worker1", "Pass1word");
        openTimeClock();
        tap(R.id.timekeeping_button_clock);
        tap(R.id.form_footer_button_send);
        tap(R.id.timekeeping_button_clock);
        ((EditText) find(v -> v instanceof EditText)).setText("Van returned");
        tap(R.id.form_footer_button_send);
        assertTrue(host.settle(30000, () -> statuses().size() == 1 && status(0).has("End")));

        menu(R.id.timekeeping_menu_list);
        host.settle(3000, () -> host.visibleTexts().contains("Completed"));
        ListView list = host.current().findViewById(R.id.listview_timekeeping);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(host.visibleTexts().contains("Completed"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle(1000);
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Submissions", "Clock In", "Clock Out")));

        find(v -> v.getTag() instanceof TimekeepingEvent && !((TimekeepingEvent) v.getTag()).isStart()).performClick();
        host.settle(3000, () -> host.current() instanceof FormPreviewActivity);
        host.show("preview");
        String html = shadowOf((WebView) host.current().findViewById(R.id.form_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Van returned"));
    }
}
