package com.sollaren.customappbuilder.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class OrdersTest extends AppTest {

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View screen() {
        return host.current().getWindow().getDecorView();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the orders from the menu and the order of the given client from the list. */
    private void openOrder(String client) {
        ((View) withText(screen(), "Work Orders").getParent()).performClick();
        assertTrue(host.settle(10000, () -> host.current() instanceof OrderActivity && withText(screen(), client) != null));
        ListView list = host.current().findViewById(R.id.order_list);
        int position = 0;
        while (withText(list.getChildAt(position), client) == null) position++;
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        assertTrue(host.settle(10000, () -> host.current().findViewById(R.id.fragmentNewOrderReadList) != null
                && ((RecyclerView) host.current().findViewById(R.id.fragmentNewOrderReadList)).getAdapter() != null));
    }

    /** Taps the status button of the order read screen, picks the status and saves. */
    private void changeStatus(String status) {
        host.current().findViewById(R.id.orderReadStatusMenuItem).performClick();
        String tag = "com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment";
        assertTrue(host.settle(5000, () -> dialog(tag) != null && dialog(tag).getDialog() != null));
        View dialog = dialog(tag).getDialog().getWindow().getDecorView();
        ListView list = dialog.findViewById(R.id.order_status_list);
        int position = 0;
        while (!status.equals(list.getItemAtPosition(position).toString())) position++;
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        dialog.findViewById(R.id.order_status_list_button_save).performClick();
    }

    /** The host runs the app in its main process (named as the package), where WorkManager runs its jobs. */
    @Before
    public void mainProcess() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
    }

    @Test
    public void movesOrderToNextStatus() throws Exception {
        signIn("worker1", "Pass1word");
        openOrder("Riverside Clinic");
        host.settle(1000);
        host.show("order");
        changeStatus("En Route");
        assertTrue(host.settle(30000, () -> server.orderJob(5001).get("Status").getAsInt() == 1));
        host.show("after status");
        assertTrue(host.visibleTexts().contains("En Route"));
    }

    @Test
    public void statusWithFormSendsItsForm() throws Exception {
        signIn("worker1", "Pass1word");
        openOrder("Hillcrest School");
        changeStatus("En Route");
        assertTrue(host.settle(30000, () -> server.orderJob(5002).get("Status").getAsInt() == 1));
        changeStatus("On Site");
        assertTrue(host.settle(10000, () -> host.current().findViewById(R.id.form_footer_button_send) != null));
        host.settle(1000);
        host.show("status form");
        EditText work = firstEditText(host.current().findViewById(R.id.orders_container));
        work.setText("Valve replaced");
        host.current().findViewById(R.id.form_footer_button_send).performClick();
        assertTrue(host.settle(30000, () -> server.orderJob(5002).get("HasFormData").getAsBoolean()));
        host.show("form sent");
        assertEquals(2, server.orderJob(5002).get("Status").getAsInt());
        assertTrue(server.orderJob(5002).get("StatusFieldValues").toString().contains("Valve replaced"));
    }

    @Test
    public void orderPushShowsDialogAndRefreshesList() throws Exception {
        signIn("worker1", "Pass1word");
        ((View) withText(screen(), "Work Orders").getParent()).performClick();
        assertTrue(host.settle(10000, () -> host.current() instanceof OrderActivity && withText(screen(), "Riverside Clinic") != null));
        server.orderJob(5001).addProperty("ModifiedDate", "2026-12-17T08:00:00.000Z");
        RemoteMessage push = new RemoteMessage.Builder("host@fcm.googleapis.com").addData("pushType", "Order").build();
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(push);
        assertTrue(host.settle(10000, () -> withText(screen(), "Updated") != null));
        View dialog = dialog(PushReceivedBroadcastReceiver.TAG).getDialog().getWindow().getDecorView();
        host.show("order push");
        assertTrue(dialog.isShown() && withText(dialog, "1 orders updated") != null);
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
