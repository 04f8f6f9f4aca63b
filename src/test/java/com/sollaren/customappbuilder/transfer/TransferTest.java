/*
 * Passes forms between two accounts on one device, signing out and back in between users, and
 * checks the transfer list, the decline note and a push-driven refresh. A private settle wraps
 * host.settle so that each poll first idles the main looper by the real time elapsed since the
 * last poll. That elapsed time is tracked in the clock field, so delayed main-thread work comes
 * due, and every wait in the class goes through this wrapper. Views are found by their visible
 * text with find and tap, which also search showing dialogs, and dialog views are reached with
 * dialogWith and awaitDialog. transferFromOtherPhone and post call the server's API directly to
 * act as a second device.
 */
package com.sollaren.customappbuilder.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import app.ui.ids.ViewIds;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.transport.push.PushListenerService;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.federal.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Transfers: a form passed from one user to another through "My Transfers", declined back with a
 * note, and brought in by a FormRouting push. Both users sign in on this phone in turn.
 */
public class TransferTest extends AppTest {

    /**
     * The wall time up to which the main looper has been idled. It starts when the test object is
     * built, so the first poll idles by the time since then.
     */
    private long clock = Instant.now().toEpochMilli();

    /** Worker One fills the form's first page and transfers it to Worker Two, who finds and opens it. */
    @Test
    public void transferToWorker2() throws Exception {
        transferFromWorker1("Fix the pump");
        signInAgain("worker2", "Pass2word");
        // openTransfers returns the visible texts once the transfer list holds at least one row.
        assertTrue(openTransfers().contains("Transferred from Worker One"));
        openFirstTransfer();
        // Passing the visible texts as the message shows what the screen held when the check
        // fails.
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Fix the pump"));
    }

    /** Worker Two declines with a note; the form goes back to Worker One, who sees who declined and why. */
    @Test
    public void declineReturnsToWorker1() throws Exception {
        transferFromWorker1("Replace the valve");
        signInAgain("worker2", "Pass2word");
        openTransfers();
        openFirstTransfer();
        // Declining is an options-menu action on the open form, and it brings up a dialog with a
        // notes field.
        menu(R.id.menu_transfer_form_decline);
        ((EditText) awaitDialog(ViewIds.transferDeclineOrCancelNotes)).setText("Wrong site");
        press(dialogWith(ViewIds.transferDeclineOrCancelConfirm));
        // Once the decline goes through, the form screen's "Request" text is gone and the entry
        // leaves the list.
        settle(5000, () -> find(root(), "Request") == null);
        assertFalse(host.visibleTexts().contains("Transferred from Worker One"));
        host.current().onBackPressed();
        // Backs out to the main screen, where the menu offers sign-out, before switching users.
        settle(5000, () -> host.current() instanceof MainActivity);
        signOut();
        signInAgain("worker1", "Pass1word");
        assertTrue(openTransfers().contains("Declined by Worker Two"));
        openFirstTransfer();
        // Opening a declined transfer shows a dialog whose notes field holds the text Worker Two
        // entered.
        assertEquals("Wrong site", ((TextView) awaitDialog(ViewIds.transferDeclineMessageNotes)).getText().toString());
    }

    /** While Worker Two looks at the list, Worker One's other phone transfers a form; the FormRouting push brings it in. */
    @Test
    public void pushShowsNewTransfer() throws Exception {
        // Starts from the login screen instead of calling signIn, so signInAgain performs the only
        // sign-in of this test.
        launchToLogin();
        signInAgain("worker2", "Pass2word");
        tap("My Transfers");
        settle(5000, () -> host.current() instanceof TransferActivity);
        // tap climbs from this hint text to its nearest clickable ancestor and presses that.
        tap("Pull down to refresh the list. Tap an item to open it.");
        ListView list = host.current().findViewById(ViewIds.transferListView);
        assertEquals(0, list.getCount());
        // Sent to user id 102 while this device shows Worker Two's empty list.
        transferFromOtherPhone("worker1", "Pass1word", "Check the roof", 102);
        // Delivers a message whose only data is pushType FormRouting straight to a service
        // instance built by Robolectric, with no messaging connection involved.
        Robolectric.setupService(PushListenerService.class).onMessageReceived(new RemoteMessage.Builder("app").addData("pushType", "FormRouting").build());
        // For a count of one, the dialog label reads exactly "1 new transfers".
        assertEquals("1 new transfers", ((TextView) awaitDialog(ViewIds.transfer_push_label_new)).getText().toString());
        assertTrue(settle(5000, () -> list.getCount() == 1));
    }

    /** Another phone signed in as the user sends a new form's first page as a transfer to the user with this id. */
    private void transferFromOtherPhone(String user, String password, String job, int toUserId) throws Exception {
        String token = new JsonParser().parse(post("/api/v1/token", "application/x-www-form-urlencoded", null,
                "grant_type=password&username=" + user + "&password=" + password)).getAsJsonObject().get("access_token").getAsString();
        // The current time in milliseconds is the form header id and that plus one is the status
        // id, so calls made in different milliseconds get different ids.
        long id = System.currentTimeMillis();
        // One field value at path "P:1;F:1" carries the job text. The Transfer block sends the new
        // form to toUserId.
        post("/api/v1/form/submit", "application/json", token, "{\"CompanyModuleId\":1005,\"ModuleVersion\":\"1\",\"Created\":\"2026-12-17T09:00:00.000Z\","
                + "\"FormHeaderId\":" + id + ",\"FormStatusId\":" + (id + 1) + ",\"FieldValues\":[{\"Path\":\"P:1;F:1\",\"Value\":\"" + job + "\"}],"
                + "\"Transfer\":{\"ToUserId\":" + toUserId + ",\"Action\":\"Transfer\",\"NewForm\":true}}");
    }

    private String post(String path, String type, String token, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setDoOutput(true);
        // Unlike the same helper in the timekeeping test, this one sets the Content-Type header
        // from the caller, form-encoded for the token and JSON for the form.
        http.setRequestProperty("Content-Type", type);
        if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void transferFromWorker1(String job) throws Exception {
        signIn("worker1", "Pass1word");
        tap("Job Handoff");
        settle(5000, () -> host.current() instanceof FormOptionsActivity);
        press(host.current().findViewById(R.id.form_options_new_textview));
        // Waits until the form's "Job description" caption is shown before looking for its input.
        settle(5000, () -> find(root(), "Job description") != null);
        ((EditText) fieldAfter("Job description")).setText(job);
        press(host.current().findViewById(R.id.form_footer_button_send));
        // Sending the filled page opens a dialog listing users to transfer to, which loads within
        // ten seconds.
        ListView users = (ListView) awaitDialog(ViewIds.transferUsersListView);
        settle(10000, () -> users.getCount() > 0);
        assertEquals("Worker Two", ((TransferUser) users.getItemAtPosition(0)).getName());
        // A null view is enough for performItemClick to select position 0, the first listed user.
        users.performItemClick(null, 0, 0);
        press(dialogWith(ViewIds.transferUsersConfirm));
        settle(5000, () -> host.current() instanceof FormOptionsActivity);
        // Back on the form options, the test returns to the main screen and signs out so the next
        // user can sign in.
        host.current().onBackPressed();
        settle(5000, () -> host.current() instanceof MainActivity);
        signOut();
    }

    /** Signs in on the login screen left by a sign-out, accepting the EULA when it is asked for. */
    private void signInAgain(String user, String password) {
        enterCredentials(user, password);
        // Waits for whichever comes first, a dialog with the EULA accept button or the main menu's
        // "My Transfers" entry.
        settle(30000, () -> dialogWith(R.id.eula_button_accept) != null || find(root(), "My Transfers") != null);
        // The EULA is pressed only when its dialog is present; otherwise the menu is already up.
        if (dialogWith(R.id.eula_button_accept) != null) {
            press(dialogWith(R.id.eula_button_accept));
        }
        if (!settle(30000, () -> find(root(), "My Transfers") != null)) throw new AssertionError("no menu: " + host.visibleTexts());
    }

    private List<String> openTransfers() {
        tap("My Transfers");
        // On timeout this still returns the texts on screen, leaving the caller's assertion to
        // fail with them.
        settle(5000, () -> host.current() instanceof TransferActivity && ((ListView) host.current().findViewById(ViewIds.transferListView)).getCount() > 0);
        return host.visibleTexts();
    }

    private void openFirstTransfer() {
        ListView list = host.current().findViewById(ViewIds.transferListView);
        // Clicks the first row with its own item id, then waits for the form's "Request" text that
        // marks it as open.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        settle(5000, () -> find(root(), "Request") != null);
    }

    /** Runs the app while its clock keeps up with the host's, so delayed jobs (the sign-out's recheck) come due. */
    private boolean settle(long millis, BooleanSupplier until) {
        // Each poll idles the main looper by the real time since the last poll, at least zero, and
        // records the new time. For example, clock 1000 and now 1250 idles 250 ms, so a task
        // posted 10 seconds ahead runs once 10 real seconds have passed.
        return host.settle(millis, () -> {
            long now = Instant.now().toEpochMilli();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            return until.getAsBoolean();
        });
    }

    /** Waits for a dialog showing the view with this id and returns the view. */
    private View awaitDialog(int id) {
        // Polls up to 30 seconds and names the id and the visible texts on failure. The view is
        // looked up again because the condition does not keep it.
        if (!settle(30000, () -> dialogWith(id) != null)) throw new AssertionError("no dialog with " + id + " in " + host.visibleTexts());
        return dialogWith(id);
    }

    /** The view with this id in a dialog on the screen, or null while there is none. */
    private View dialogWith(int id) {
        // Dialogs that were shown but are no longer showing are skipped, and the first showing
        // dialog holding the id wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
            if (view != null) return view;
        }
        return null;
    }

    /** Signs out from the menu; the phone has a fresh GPS fix, which the sign-out waits for. */
    private void signOut() {
        Activity activity = host.current();
        // The sign-out waits for a GPS fix, so one stamped with the current time is installed
        // before the menu action.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        menu(R.id.main_menu_logout);
        // Up to a minute is allowed because sign-out runs delayed work, which the settle wrapper
        // lets come due, before the login username field appears.
        if (!settle(60000, () -> host.current().findViewById(R.id.login_username) != null)) throw new AssertionError("not signed out: " + host.visibleTexts());
    }

    /** Selects an item of the options menu the activity and its fragments inflate. */
    private void menu(int id) {
        Activity activity = host.current();
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Preparing the panel lets the activity and its fragments hide or show items before the
        // lookup. A missing or hidden item then fails with its id.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        if (item == null || !item.isVisible()) throw new AssertionError("no menu item " + id);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private View root() {
        return host.current().getWindow().getDecorView();
    }

    private static TextView find(View view, String text) {
        // The text is trimmed before an exact match, and only a view that isShown counts. Hidden
        // views with the same text are passed over.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search like find, returning the first view of the given class in child order.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The activity's window is searched first, then each showing dialog in turn until a match is
     * found. The press goes to the nearest ancestor that has a click listener.
     */
    private void tap(String text) {
        View view = find(root(), text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (view == null && dialog.isShowing()) view = find(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) throw new AssertionError("no " + text + " in " + host.visibleTexts());
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        press(view);
    }

    /**
     * Climbs from the caption through its ancestors until one contains an EditText, then returns
     * that subtree's first EditText in depth-first order.
     */
    private View fieldAfter(String caption) {
        View view = find(root(), caption);
        if (view == null) throw new AssertionError("no " + caption + " in " + host.visibleTexts());
        EditText edit = null;
        while (edit == null) {
            view = (View) view.getParent();
            edit = first(view, EditText.class);
        }
        return edit;
    }
}
