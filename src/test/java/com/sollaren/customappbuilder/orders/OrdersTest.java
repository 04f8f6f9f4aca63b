/*
 * Runs the work orders screens against the test server: opening an order from the list, folding a
 * section of its details, changing its status with and without a status form, and sorting the list
 * and refreshing it on an Order push. Status changes go through the status dialog fragment, found
 * by its tag. Each test waits until the server's copy of the order job reflects the change before
 * it checks the screen. Views are found by walking the window's view tree for a matching TextView,
 * and rows are tapped through performItemClick with their position and id.
 */
package com.sollaren.customappbuilder.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.federal.R;

import com.google.firebase.messaging.RemoteMessage;
import com.sollaren.customappbuilder.transport.push.PushListenerService;
import com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.Predicate;

/** The orders job: the list, an order's details, status changes with and without a form, an order push. */
public class OrdersTest extends AppTest {

    /**
     * Depth-first, parent before children; returns null when nothing matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * The current activity's own window; dialogs shown in windows of their own are not under it.
     */
    private View screen() {
        return host.current().getWindow().getDecorView();
    }

    /**
     * Returns null when no fragment has that tag; the cast assumes the current activity is a
     * FragmentActivity.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the orders from the menu and the order of the given client from the list. */
    private void openOrder(String client) {
        // The label's parent is pressed, so the tap lands on the whole menu cell.
        press(((View) withText(screen(), "Work Orders").getParent()));
        assertTrue(host.settle(10000, () -> host.current() instanceof OrderActivity && withText(screen(), client) != null));
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("12/16/26", "Dispatched")));
        ListView list = host.current().findViewById(R.id.order_list);
        int position = 0;
        while (withText(list.getChildAt(position), client) == null) position++;
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // The order screen counts as ready once its details list has an adapter.
        assertTrue(host.settle(10000, () -> host.current().findViewById(R.id.fragmentNewOrderReadList) != null
                && ((RecyclerView) host.current().findViewById(R.id.fragmentNewOrderReadList)).getAdapter() != null));
    }

    /** Taps the status button of the order read screen, picks the status and saves. */
    private void changeStatus(String status) {
        press(host.current().findViewById(R.id.orderReadStatusMenuItem));
        // The status dialog fragment is looked up under its class name, used as its tag.
        String tag = "com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment";
        assertTrue(host.settle(5000, () -> dialog(tag) != null && dialog(tag).getDialog() != null));
        View dialog = dialog(tag).getDialog().getWindow().getDecorView();
        ListView list = dialog.findViewById(R.id.order_status_list);
        int position = 0;
        while (!status.equals(list.getItemAtPosition(position).toString())) position++;
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        press(dialog.findViewById(R.id.order_status_list_button_save));
    }

    @Test
    public void movesOrderToNextStatus() throws Exception {
        signIn("worker1", "Pass1word");
        openOrder("Riverside Clinic");
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("SC-1001", "Assigned", "12 River Rd, Portland, OR 97201")));
        RecyclerView details = host.current().findViewById(R.id.fragmentNewOrderReadList);
        // Scrolling to the last row makes the RecyclerView bind the bottom rows so that their
        // texts become visible.
        details.scrollToPosition(details.getAdapter().getItemCount() - 1);
        host.settle(500);
        host.show("order fields");
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("No heat in east wing", "Customer tier", "Gold")));
        // Folding the service details (row 1) takes their rows away and leaves the client's.
        details.scrollToPosition(1);
        host.settle(500);
        press((View) withText(screen(), "Service details").getParent());
        host.settle(500);
        assertFalse(host.visibleTexts().contains("No heat in east wing"));
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Client details", "Customer tier", "Gold")));
        details.scrollToPosition(0);
        changeStatus("En Route");
        // The change must reach the server's copy of job 5001 before the screen is checked for the
        // new label.
        assertTrue(host.settle(30000, () -> server.orderJob(5001).get("Status").getAsInt() == 1));
        host.show("after status");
        assertTrue(host.visibleTexts().contains("En Route"));
    }

    @Test
    public void statusWithFormSendsItsForm() throws Exception {
        signIn("worker1", "Pass1word");
        openOrder("Hillcrest School");
        changeStatus("En Route");
        // The first change must land on the server before the second one, which opens a status
        // form instead of saving right away.
        assertTrue(host.settle(30000, () -> server.orderJob(5002).get("Status").getAsInt() == 1));
        changeStatus("On Site");
        assertTrue(host.settle(10000, () -> host.current().findViewById(R.id.form_footer_button_send) != null));
        host.settle(1000);
        host.show("status form");
        // The first shown EditText under the orders container is the form's text field; hidden
        // ones are skipped.
        EditText work = (EditText) find(host.current().findViewById(R.id.orders_container), v -> v instanceof EditText && v.isShown());
        work.setText("Valve replaced");
        press(host.current().findViewById(R.id.form_footer_button_send));
        // Sending the form completes the status change: once the server has the form data, the job
        // also carries status 2 and the entered text among its status field values.
        assertTrue(host.settle(30000, () -> server.orderJob(5002).get("HasFormData").getAsBoolean()));
        host.show("form sent");
        assertEquals(2, server.orderJob(5002).get("Status").getAsInt());
        assertTrue(server.orderJob(5002).get("StatusFieldValues").toString().contains("Valve replaced"));
    }

    @Test
    public void orderListSortsAndRefreshesOnPush() throws Exception {
        signIn("worker1", "Pass1word");
        // Cancel on the background tracking disclosure refuses tracking; the menu goes on to process pushes.
        press(ShadowDialog.getLatestDialog().findViewById(R.id.buttonNegative));
        press(((View) withText(screen(), "Work Orders").getParent()));
        assertTrue(host.settle(10000, () -> host.current() instanceof OrderActivity && withText(screen(), "Riverside Clinic") != null));
        ListView list = host.current().findViewById(R.id.order_list);
        // The sort item is picked from the options menu that Robolectric recorded for the
        // activity.
        host.current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(host.current()).getOptionsMenu().findItem(R.id.menu_dispatch_sort_order));
        host.settle(500);
        // After sorting, job 5002 comes first in the list.
        assertEquals(5002, list.getItemIdAtPosition(0));
        // Changing the modified date on the server makes 5001 the one changed order that the push
        // refresh finds.
        server.orderJob(5001).addProperty("ModifiedDate", "2026-12-17T08:00:00.000Z");
        RemoteMessage push = new RemoteMessage.Builder("host@fcm.googleapis.com").addData("pushType", "Order").build();
        // The service is created before the push is delivered, in the same order the system uses.
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(push);
        assertTrue(host.settle(10000, () -> withText(screen(), "Updated") != null));
        // The push result appears in the dialog fragment under the receiver's tag and reports one
        // updated order.
        View dialog = dialog(PushReceivedBroadcastReceiver.TAG).getDialog().getWindow().getDecorView();
        host.show("order push");
        assertTrue(dialog.isShown() && withText(dialog, "1 orders updated") != null);
    }
}
