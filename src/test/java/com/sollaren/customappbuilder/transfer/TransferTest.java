package com.sollaren.customappbuilder.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import app.ui.ids.ViewIds;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.host.MainProcess;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.federal.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

public class TransferTest extends AppTest {

    @Before
    public void mainProcess() {
        MainProcess.name();
    }

    @Test
    public void transferToWorker2() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signIn("worker1", "Pass1word");
        host.show("menu");
        tap("Job Handoff");
        host.settle(3000);
        host.show("form options");
        host.current().findViewById(R.id.form_options_new_textview).performClick();
        host.settle(3000);
        host.show("new form");
        ((EditText) fieldAfter("Job description")).setText("Fix the pump");
        host.current().findViewById(R.id.form_footer_button_send).performClick();
        ListView users = (ListView) awaitDialog(ViewIds.transferUsersListView);
        host.settle(10000, () -> users.getCount() > 0);
        host.show("users");
        users.performItemClick(null, 0, 0);
        dialogWith(ViewIds.transferUsersConfirm).performClick();
        host.settle(5000, () -> host.current() instanceof FormOptionsActivity);
        host.show("sent");
        host.current().onBackPressed();
        host.settle(5000, () -> host.current() instanceof MainActivity);
        signOut();
        enterCredentials("worker2", "Pass2word");
        awaitDialog(R.id.eula_button_accept).performClick();
        host.settle(30000, () -> find(root(), "My Transfers") != null);
        host.show("worker2");
        tap("My Transfers");
        host.settle(5000, () -> host.current() instanceof TransferActivity);
        host.show("transfers");
    }

    /** Waits for a dialog showing the view with this id and returns the view. */
    private View awaitDialog(int id) {
        if (!host.settle(30000, () -> dialogWith(id) != null)) throw new AssertionError("no dialog with " + id + " in " + host.visibleTexts());
        return dialogWith(id);
    }

    /** The view with this id in the dialog on top, or null while there is none. */
    private View dialogWith(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView().findViewById(id);
    }

    @org.junit.After
    public void dumpLog() throws Exception {
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/cab.log");
        System.out.println("APPLOG " + android.app.Application.getProcessName() + " / " + RuntimeEnvironment.getApplication().getApplicationInfo().processName);
        for (String t : new String[]{"transport_job", "logout_job"}) System.out.println("WORK " + t + " " + androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(t).get());
        if (f.exists()) java.nio.file.Files.copy(f.toPath(), java.nio.file.Paths.get("/tmp/j16-cab.log"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private void signOut() {
        Activity activity = host.current();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        menu(R.id.main_menu_logout);
        waitForLogin();
    }

    /** Selects an item of the options menu the activity and its fragments inflate. */
    private void menu(int id) {
        Activity activity = host.current();
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        if (item == null || !item.isVisible()) throw new AssertionError("no menu item " + id);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }


    private View root() {
        return host.current().getWindow().getDecorView();
    }

    private static TextView find(View view, String text) {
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

    private void tap(String text) {
        View view = find(root(), text);
        if (view == null) throw new AssertionError("no " + text + " in " + host.visibleTexts());
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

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
