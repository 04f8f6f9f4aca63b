/*
 * Tests run the app through the host and fake server from AppTest. Actions press views or menu
 * items, settle polls a condition for up to 30 seconds, and assertions check visible texts,
 * toasts, dialogs and the server's ordered log of "METHOD path -> status" entries.
 */
package com.sollaren.customappbuilder.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.host.DeviceServices;
import com.sollaren.federal.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Signing in through the login screen, its error branches, the EULA, token renewal and signing out. */
public class SignInTest extends AppTest {

    @Test
    public void signInShowsTheServersModules() throws Exception {
        signIn("worker1", "Pass1word");
        // The expected module names come from the JSON data file at dataFile(), read as UTF-8, so
        // the test follows whatever modules it lists.
        JsonElement data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(dataFile())), "UTF-8"));
        for (JsonElement module : data.getAsJsonObject().getAsJsonArray("Modules")) {
            String name = module.getAsJsonObject().get("Name").getAsString();
            // GpsTracking modules must be hidden and every other module shown; the module name is
            // the assertion message, so a failure names the module.
            boolean tracking = "GpsTracking".equals(module.getAsJsonObject().get("Type").getAsString());
            assertEquals(name, !tracking, host.visibleTexts().contains(name));
        }
        assertTrue(server.served().contains("GET /api/v1/modules -> 200"));
    }

    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        launchToLogin();
        enterCredentials("worker1", "wrong");
        // Each rejected entry must produce its own toast text, which is checked against the latest
        // toast only.
        waitForToast(R.string.invalid_credentials);
        enterCredentials("", "x");
        waitForToast(R.string.uname_toast);
        enterCredentials("worker1", "");
        waitForToast(R.string.pword_toast);
        enterCredentials("locked1", "Pass3word");
        waitForToast(R.string.account_locked);
        enterCredentials("inactive1", "Pass4word");
        waitForToast(R.string.inactive_user);
        // None of the failed attempts may get as far as a successful setup request.
        assertTrue(!server.served().contains("GET /api/v1/setup -> 200"));

        press(host.current().findViewById(R.id.forgot_password));
        // The reset flow runs for the locked user and returns to the login screen after the
        // success button is pressed.
        settle(() -> view(R.id.reset_password_username) != null);
        ((EditText) view(R.id.reset_password_username)).setText("locked1");
        press(view(R.id.button_continue));
        settle(() -> view(R.id.button_success).isShown());
        assertTrue(server.served().contains("POST /api/v1/account/resetpassword -> 200"));
        press(view(R.id.button_success));
        waitForLogin();
    }

    @Test
    public void expiredAndTemporaryPasswords() throws Exception {
        launchToLogin();
        enterCredentials("expired1", "Pass6word");
        settle(() -> view(R.id.button_back_to_signin) != null);
        // The expiry screen must show the resource text formatted with 90 and the user's e-mail
        // address.
        assertTrue(host.visibleTexts().contains(host.current().getString(R.string.expired_password_body_text, "90", "expired1@example.com")));
        press(view(R.id.button_back_to_signin));
        waitForLogin();

        enterCredentials("temp1", "Temp5word");
        // Waits for both the change-password form and its rules text before filling the form in.
        settle(() -> view(R.id.changePasswordSave) != null && host.visibleTexts().stream().anyMatch(t -> t.startsWith("At least 8 characters")));
        ((EditText) view(R.id.changePasswordCurrentPassword)).setText("Temp5word");
        ((EditText) view(R.id.changePasswordNewPassword)).setText("Fresh7word");
        ((EditText) view(R.id.changePasswordNewPasswordAgain)).setText("Fresh7word");
        press(view(R.id.changePasswordSave));
        settle(() -> host.current().findViewById(R.id.login_username) == null && host.visibleTexts().contains("Time Clock"));
        assertTrue(server.served().contains("PUT /api/v1/account/password -> 200"));
        // Exactly two successful token requests may appear in the whole log for this test.
        assertEquals(2, server.served().stream().filter(s -> s.equals("POST /api/v1/token -> 200")).count());
    }

    @Test
    public void eulaIsAcceptedOnFirstSignIn() throws Exception {
        launchToLogin();
        enterCredentials("worker2", "Pass2word");
        // The EULA is shown in a dialog, so the accept button is looked up in the latest showing
        // dialog.
        settle(() -> dialog() != null && dialog().findViewById(R.id.eula_button_accept) != null);
        assertTrue(host.visibleTexts().stream().anyMatch(t -> t.contains("Use this app for company work only.")));
        press(dialog().findViewById(R.id.eula_button_accept));
        settle(() -> host.visibleTexts().contains("Time Clock"));
        assertTrue(server.served().contains("POST /api/v1/eula/accept -> 200"));
    }

    @Test
    public void termsThatArriveWhileTheAppIsAwayDoNotEndIt() throws Exception {
        signIn("worker1", "Pass1word");
        selectMenuItem(R.id.main_menu_about);
        settle(() -> dialog() != null && dialog().findViewById(R.id.about_terms) != null);
        // Kept so the same About dialog can be pressed again after the app returns.
        Dialog about = dialog();
        press(about.findViewById(R.id.about_terms));
        host.leave();
        settle(() -> server.served().contains("GET /api/v1/eula -> 200"));
        // Gives the app half a second more in the background after the terms response was served.
        host.settle(500);
        host.comeBack();
        press(about.findViewById(R.id.about_terms));
        settle(() -> host.visibleTexts().stream().anyMatch(t -> t.contains("Use this app for company work only.")));
    }

    @Test
    public void expiredAccessTokenIsRenewed() throws Exception {
        signIn("worker1", "Pass1word");
        server.expireAccessTokens();
        // Log entries from this index on are the ones caused by the refresh.
        int before = server.served().size();
        selectMenuItem(R.id.main_menu_refresh);
        settle(() -> server.served().lastIndexOf("GET /api/v1/custom-lists/definitions/3001 -> 200") > before);
        List<String> served = server.served().subList(before, server.served().size());
        String denied = served.get(0);
        // The first entry after the refresh must be a 401, then a token renewal, then the same
        // request with 200, e.g. "GET /api/v1/custom-lists/definitions/3001 -> 401" followed by
        // its "-> 200" form.
        assertTrue(served.toString(), denied.endsWith(" -> 401") && served.get(1).equals("POST /api/v1/token -> 200")
                && served.get(2).equals(denied.replace("401", "200")));
        settle(() -> host.visibleTexts().contains("Time Clock"));
    }

    @Test
    public void signOutReachesTheServer() throws Exception {
        signIn("worker1", "Pass1word");
        DeviceServices device = new DeviceServices(host);
        device.gpsFix(47.6, -122.3, 5);
        selectMenuItem(R.id.main_menu_logout);
        waitForLogin();
        assertTrue(server.served().contains("POST /api/v1/account/signout -> 200"));
        device.stop();
    }

    private void selectMenuItem(int id) {
        Activity activity = host.current();
        // Calls onOptionsItemSelected directly with the item from the Robolectric shadow's options
        // menu, so the menu must already exist; findItem gives null for an id the menu lacks.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
    }

    private View view(int id) {
        return host.current().findViewById(id);
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is dismissed, so conditions can
        // wait for a dialog to appear.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void settle(java.util.function.BooleanSupplier until) {
        // On timeout the failure message lists what was on screen.
        assertTrue("not reached; screen: " + host.visibleTexts(), host.settle(30000, until));
    }

    private void waitForToast(int text) {
        // The string is resolved once against the current activity, then compared with the latest
        // toast on each poll.
        String expected = host.current().getString(text);
        settle(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
