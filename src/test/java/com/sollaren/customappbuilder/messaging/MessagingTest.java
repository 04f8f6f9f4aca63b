/*
 * Drives the app's messaging screens end to end against the test server, checking each step on
 * screen and also through a second HTTP client that reads the server's records directly. The first
 * test composes as worker1 and checks the recipient and subject toasts, then signs out, signs in
 * as worker2 and reads the message. The second test posts messages on the server, delivers a
 * Message push and deletes one message. Screen helpers find views by walking the view tree and tap
 * list rows or menu items the way a user would. The server helpers reuse one bearer token per user
 * through the tokens map.
 */
package com.sollaren.customappbuilder.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.transport.push.PushListenerService;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;
import com.sollaren.federal.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Messaging through the app's screens: compose to another user, read, delete, and a Message push. */
public class MessagingTest extends AppTest {

    /**
     * Bearer tokens keyed by user name only, filled on first login so each user posts to /token
     * once per test instance; a later call for the same user with another password still gets the
     * cached token.
     */
    private final Map<String, String> tokens = new HashMap<>();

    @Test
    public void messageSentToAnotherUserIsReadByThemAfterSigningIn() throws Exception {
        signIn("worker1", "Pass1word");
        openMessages();
        click(R.id.messaging_list_button_compose);
        host.settle(1000);

        // With no recipient chosen, send is refused with a toast before any other field is
        // checked.
        click(R.id.messaging_compose_button_send);
        assertEquals(text(R.string.recipient_required), ShadowToast.getTextOfLatestToast());

        click(R.id.messaging_compose_button_contacts);
        host.settle(1000);
        // The recipient picker shows users and groups in one list; one of each is picked so both
        // kinds appear in the compose screen and in the server record.
        ListView picker = host.current().findViewById(R.id.dialog_get_recipients_users_groups_listView);
        tapRow(picker, "Worker Two");
        tapRow(picker, "North");
        click(R.id.dialog_get_recipients_Apply);
        host.settle(1000);
        // The compose screen labels the group with a path, "Field / North", not the row's own
        // text; the visible texts are printed if the check fails.
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("Worker Two", "Field / North")));

        click(R.id.messaging_compose_button_send);
        // Recipients alone are not enough: the subject is checked next.
        assertEquals(text(R.string.subject_required), ShadowToast.getTextOfLatestToast());

        ((EditText) host.current().findViewById(R.id.messaging_compose_subject)).setText("Pump 4 leaks");
        ((EditText) host.current().findViewById(R.id.messaging_compose_body)).setText("Please bring a gasket.");
        click(R.id.messaging_compose_button_send);
        // The send counts only once worker2's mailbox on the server holds exactly one message,
        // polled for up to 20 seconds through the second client.
        assertTrue("not on the server", host.settle(20000, () -> serverMessages("worker2", "Pass2word").size() == 1));
        JsonObject held = serverMessages("worker2", "Pass2word").get(0).getAsJsonObject();
        assertEquals("Pump 4 leaks", held.get("Subject").getAsString());
        assertEquals("Please bring a gasket.", held.get("Body").getAsString());
        // A freshly delivered message is unread on the server; reading it later must flip this
        // flag.
        assertFalse(held.get("IsRead").getAsBoolean());
        assertEquals(202, held.getAsJsonObject("Recipients").getAsJsonArray("Groups").get(0).getAsJsonObject().get("GroupId").getAsInt());

        host.current().onBackPressed();
        host.settle(2000, () -> host.current() instanceof MainActivity);
        // Logout waits for a recent GPS location, so one is set right before the logout menu item
        // is chosen.
        hasRecentFix();
        menu(R.id.main_menu_logout);
        // Signing in as worker2 goes through the login screen and its EULA dialog by hand, then
        // waits until the login field is gone.
        waitForLogin();
        enterCredentials("worker2", "Pass2word");
        assertTrue("no EULA", host.settle(30000, () -> dialogView(R.id.eula_button_accept) != null));
        press(dialogView(R.id.eula_button_accept));
        assertTrue(host.settle(30000, () -> host.current().findViewById(R.id.login_username) == null));
        host.settle(1000);

        openMessages();
        // The unread folder must list the message together with its sender's name, "Worker One".
        menu(R.id.menu_messaging_folder_unread);
        host.settle(500);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Pump 4 leaks"));
        assertTrue(host.visibleTexts().contains("Worker One"));
        tapRow(host.current().findViewById(R.id.messaging_listview), "Pump 4 leaks");
        host.settle(1000);
        assertEquals("Please bring a gasket.", ((TextView) host.current().findViewById(R.id.messaging_read_body)).getText().toString());
        // Opening the message must also mark it read on the server, not only on the phone.
        assertTrue("not read on the server", host.settle(20000,
                () -> serverMessages("worker2", "Pass2word").get(0).getAsJsonObject().get("IsRead").getAsBoolean()));
        host.current().onBackPressed();
        host.settle(500);
        // Reopening the unread folder after going back proves that the read state reached the
        // list.
        menu(R.id.menu_messaging_folder_unread);
        assertFalse("still unread", host.visibleTexts().contains("Pump 4 leaks"));
    }

    @Test
    public void pushFetchesNewMessagesAndDeleteReachesTheServer() throws Exception {
        signIn("worker1", "Pass1word");
        openMessages();
        // These two messages are posted straight to the server as worker2, addressed to user id
        // 101, so the app can learn of them only from the server.
        send("worker2", "Pass2word", "Gate code", 101);
        send("worker2", "Pass2word", "Truck keys", 101);
        host.settle(500);
        // Nothing reaches the screen until a push asks for new messages.
        assertFalse(host.visibleTexts().contains("Gate code"));

        // A push type that this version does not know is skipped.
        Robolectric.setupService(PushListenerService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("pushType", "Survey").build());
        // A push of the Message type makes the app fetch from the server; the list must then show
        // the later message above the earlier one.
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("pushType", "Message").build();
        Robolectric.setupService(PushListenerService.class).onMessageReceived(push);
        assertTrue(host.visibleTexts().toString(), host.settle(20000, () -> host.visibleTexts().contains("Truck keys")));
        assertTrue(host.visibleTexts().indexOf("Truck keys") < host.visibleTexts().indexOf("Gate code"));

        ListView list = host.current().findViewById(R.id.messaging_listview);
        // Ticking the row's checkbox selects it for deletion; the row is found through its subject
        // text.
        press(((CheckBox) row(list, "Gate code").findViewById(R.id.list_row_messaging_checkbox)));
        click(R.id.messaging_list_button_delete);
        host.settle(500);
        assertFalse(host.visibleTexts().contains("Gate code"));
        // The delete counts only once worker1's mailbox on the server is down to one message, and
        // that message must be "Truck keys".
        assertTrue("not deleted on the server", host.settle(20000, () -> serverMessages("worker1", "Pass1word").size() == 1));
        assertEquals("Truck keys", serverMessages("worker1", "Pass1word").get(0).getAsJsonObject().get("Subject").getAsString());
    }

    private void openMessages() {
        // The messages entry is recognised by the Module in its tag rather than by its label,
        // searched depth-first under the current window.
        View cell = find(host.current().getWindow().getDecorView(), v -> v.getTag() instanceof Module && "Messages".equals(((Module) v.getTag()).getName()));
        assertNotNull("no Messages module in the menu: " + host.visibleTexts(), cell);
        press(cell);
        // Waits until the messaging screen and its list exist, then gives the list another second
        // to load.
        assertTrue(host.settle(10000, () -> host.current() instanceof MessagingActivity && host.current().findViewById(R.id.messaging_listview) != null));
        host.settle(1000);
    }

    private void click(int id) {
        View view = host.current().findViewById(id);
        // When the view is missing, the failure message carries the resource id and everything
        // visible on screen.
        assertNotNull("no view " + id + ": " + host.visibleTexts(), view);
        press(view);
        host.settle(300);
    }

    private String text(int id) {
        return host.current().getString(id);
    }

    /** Selects an item of the current activity's options menu (its own and its fragments'), as a tap on it would. */
    private void menu(int itemId) {
        Activity activity = host.current();
        // The options menu is built into a fresh MenuBuilder by the same create and prepare calls
        // the framework makes, so items that fragments add or hide count too; the item is then
        // dispatched as a selection.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        host.settle(500);
    }

    /** The phone has a recent GPS fix, which logout waits for. */
    private static void hasRecentFix() {
        Application app = RuntimeEnvironment.getApplication();
        // The location is stamped with the current time so it counts as recent when logout checks
        // it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so the result stays null until a new dialog
        // is up and can be polled in a settle condition.
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    private void tapRow(ListView list, String text) {
        View row = row(list, text);
        // The click is passed the row's adapter position and id, as a real tap would pass them.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle(300);
    }

    private View row(ListView list, String text) {
        // The list gets a 1080 by 1920 pixel layout so that it creates rows for its items before
        // the search; only items that fit in that height get rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = find(list, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        assertNotNull("no row " + text + ": " + host.visibleTexts(), row);
        // The match is a TextView inside a row; climbing up to the list's direct child gives the
        // row view that getPositionForView expects.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Depth-first, parent before children, and the first match wins; returns null when nothing in
     * the tree matches.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- another client of the server: the user's messages there, and a message sent by another user ----

    private JsonArray serverMessages(String user, String password) {
        // Any failure is rethrown unchecked, so this helper can also be called from the wait
        // conditions.
        try {
            return call(token(user, password), "GET", "/messages", null).getAsJsonObject().getAsJsonArray("Messages");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(String user, String password, String subject, int toUserId) throws Exception {
        // System.nanoTime gives each posted message a distinct MessageId within the run; the
        // message has an empty body, one user recipient and no groups.
        call(token(user, password), "POST", "/messages", "[{\"MessageId\":" + System.nanoTime() + ",\"Subject\":\"" + subject
                + "\",\"Body\":\"\",\"Recipients\":{\"Users\":[{\"Id\":" + toUserId + "}],\"Groups\":[]}}]");
    }

    private String token(String user, String password) throws Exception {
        if (tokens.containsKey(user)) {
            return tokens.get(user);
        }
        // Only the password is URL-encoded; the user name goes into the form as it is.
        String form = "grant_type=password&username=" + user + "&password=" + URLEncoder.encode(password, "UTF-8");
        String token = call(null, "POST", "/token", form).getAsJsonObject().get("access_token").getAsString();
        tokens.put(user, token);
        return token;
    }

    private JsonElement call(String token, String method, String path, String body) throws Exception {
        // Every path is resolved under /api/v1 of the test server.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1" + path).openConnection();
        c.setRequestMethod(method);
        // Requests without a token, such as the token request itself, go out without an
        // Authorization header.
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            // Output is enabled only when there is a body, so GET requests send none.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so a failed call
        // ends in an exception rather than an error body; a successful body is read whole and
        // parsed as JSON.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return new JsonParser().parse(buf.toString("UTF-8"));
        }
    }
}
