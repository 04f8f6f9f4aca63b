/*
 * Runs the dispatch order screens in one container view, swapping an order list, an order read
 * screen and a form pager for status forms, and finds each again by its fixed fragment tag.
 * Callbacks from those fragments and dialogs (order selection, status choice, draft save, form
 * send, dialog dismissal) arrive through the listener interfaces and drive both the fragment
 * transactions and the data access calls. A flag shared by the status button, cancel and selection
 * callbacks lets only one status dialog open at a time. While resumed the activity listens for
 * local order update broadcasts and refreshes the list, and on every stop it broadcasts a request
 * to update the orders badge.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.models.OrderJobTag;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderListFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderPushDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends BaseActionBarActivity implements OrderActivityListener, AlertDialogFragment.Listener {
    /**
     * Dialog id given to showAlertDialogFragment for a removed order; dialogDismissed matches this
     * value to mark the order job deleted.
     */
    public static final int REMOVED_ORDER_SELECTED = 1;

    public static final String MODULE_NAME = "module_name";
    /**
     * Intent extra key whose long value makes onCreate open the read screen for that order job
     * directly instead of showing the list's info dialog.
     */
    public static final String ORDER_JOB_ID = "order_job_id";

    private IDataAccess dataAccess;
    /**
     * Set when the status dialog is opened and cleared on cancel, on a refused status and after a
     * status is applied, so repeated taps on the status button open only one dialog.
     */
    private boolean inhibitStatusButtonPress = false;

    /**
     * The list is not added to the back stack, so it stays the bottom screen that back navigation
     * and the pops in onSendForm and onStatusSelected return to; every lookup of the list uses
     * this same tag string.
     */
    private OrderListFragment addListFragment() {
        Log.debug("OrderActivity.addListFragment");
        OrderListFragment orderListFragment = OrderListFragment.newInstance();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.orders_container, orderListFragment, "com.sollaren.customappbuilder.ui.fragment.OrdersListFragment");
        ft.commit();
        return orderListFragment;
    }

    /**
     * Checks if the form engine versions of the order meet the current engine capabilities. If not, returns true.
     *
     * @param orderJobId The order being checked.
     * @return Returns true if there is a mismatch.
     */
    public static boolean checkOrderEngineVersionsMismatch(long orderJobId) {
        // Static, so it reads the data access singleton itself rather than the activity's field
        // and can be called from outside an activity instance.
        IDataAccess dataAccess = DataAccess.getInstance();
        OrderJob orderJob = dataAccess.getOrderJob(orderJobId);
        if (orderJob != null) {
            List<OrderJob> orderJobList = new ArrayList<>();
            orderJobList.add(orderJob);
            // getOrders takes a list, so the single job is wrapped in one, and only the first
            // returned order is checked.
            List<Order> orderList = dataAccess.getOrders(orderJobList, false);
            if (orderList != null && orderList.size() > 0) {
                Order order = orderList.get(0);
                if (!order.isEngineVersionSupported()) {
                    Log.error("checkOrderEngineVersionsMismatch(): Order engine version not supported - {}", order.getEngineVersionsStr());
                    return true;
                }
            }
            // Checks run in order: order, client custom fields definition, then order form, and
            // the first unsupported one returns true; a missing definition or form counts as
            // supported, and an unknown order job id yields false.
            ClientCustomFieldsDefinition clientCustomFieldsDefinition = dataAccess.getClientCustomFieldsDefinition(orderJob.getOrderDefinitionId());
            if (clientCustomFieldsDefinition != null && !clientCustomFieldsDefinition.isEngineVersionSupported()) {
                Log.error("checkOrderEngineVersionsMismatch(): Custom fields engine version not supported - {}", clientCustomFieldsDefinition.getEngineVersionsStr());
                return true;
            }
            Form orderForm = dataAccess.getOrderForm(orderJob.getOrderDefinitionId());
            if (orderForm != null && !orderForm.isEngineVersionSupported()) {
                Log.error("checkOrderEngineVersionsMismatch(): Order form engine version not supported - {}", orderForm.getEngineVersionsStr());
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the display of the push received modal when the app is open. The modal will show a listing of the relevant push updates.
     * If only silent updates are present, the push modal will not be displayed.
     *
     * @param fm   The fragment manager used to display the modal.
     * @param info The push information object provided by the Broadcast.
     */
    public static void handlePushReceived(FragmentManager fm, Object info) {
        // The (FragmentManager, Object) parameters match the static method signature
        // PushReceivedBroadcastReceiver looks up and invokes reflectively; info must be an
        // OrderJobInfo or the cast throws ClassCastException.
        OrderJobInfo orderJobInfo = (OrderJobInfo) info;
        Log.debug("OrderActivity.handlePushReceived: {}", orderJobInfo.toString());
        if (orderJobInfo.onlySilentUpdatesPresent()) {
            Log.debug("OrderActivity.handlePushReceived.silentUpdate");
        } else {
            OrderPushDialogFragment newDialog = OrderPushDialogFragment.newInstance(orderJobInfo);
            // A dialog already shown under the receiver's tag is removed in the same transaction,
            // so only the newest push dialog remains, and commitNow applies the change before this
            // method returns.
            Fragment oldDialog = fm.findFragmentByTag(PushReceivedBroadcastReceiver.TAG);
            FragmentTransaction ft = fm.beginTransaction();
            if (oldDialog != null) {
                ft.remove(oldDialog);
            }
            ft.add(newDialog, PushReceivedBroadcastReceiver.TAG);
            ft.commitNow();
        }
    }

    /**
     * Used while the form pager is shown; showHomeBackButton restores the arrow and title after a
     * draft save or a form send.
     */
    private void hideHomeBackButton() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Finds the read fragment by its tag; when it is not attached the call does nothing.
     */
    private void orderReadSetBottomNavBarVisibility(boolean formDataAvailable) {
        Log.debug("OrderActivity.orderReadSetBottomNavBarVisibility - formDataAvailable: {}", formDataAvailable);
        NewOrderReadFragment newOrderReadFragment = (NewOrderReadFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment");
        if (newOrderReadFragment != null) {
            newOrderReadFragment.setBottomNavBarButtonVisibility(formDataAvailable);
        }
    }

    private void showHomeBackButton() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Put on the back stack so back navigation, or the pop after a final status, returns to the
     * list beneath it.
     */
    private void showOrderReadFragment(long orderJobId) {
        Log.debug("OrderActivity.showOrderReadFragment - orderJobId: {}", orderJobId);

        NewOrderReadFragment newOrderReadFragment = NewOrderReadFragment.newInstance(orderJobId);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.orders_container, newOrderReadFragment, "com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Refreshes the list in ascending order; does nothing when the list fragment is not attached.
     */
    private void updateOrderListFragment() {
        Log.debug("OrderActivity.updateOrderListFragment");
        OrderListFragment orderListFragment = (OrderListFragment) fragmentManager
                .findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.OrdersListFragment");
        if (orderListFragment != null) {
            orderListFragment.updateOrders(SortOrder.Ascending);
        }
    }

    @Override
    public void dialogDismissed(int id, long orderJobId, long extraId) {
        // Only the removed order alert is acted on; dismissals of any other dialog id are ignored.
        if (id == REMOVED_ORDER_SELECTED) {
            dataAccess.markOrderJobDeleted(orderJobId);
            updateOrderListFragment();
        }
    }

    @Override
    public void fragmentAbort() {
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.debug("OrderActivity.onBackPressed");
        // FormPagerFragment gets the first chance to consume back. If a form pager is still
        // visible afterwards, back is swallowed anyway, so the form is left through save or send;
        // triggerBackPress is the path that skips both checks.
        if (FormPagerFragment.handleBackPress(fragmentManager)) {
            return;
        }
        FormPagerFragment formPager = (FormPagerFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
        if (formPager != null && formPager.isVisible()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onContinueFormButtonPressed(long orderJobId, int statusIndex) {
        Log.debug("OrderActivity.onContinueFormButtonPressed - orderJobId: {} statusIndex: {}", orderJobId, statusIndex);
        showOrderStatusFormFragment(orderJobId, statusIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("OrderActivity.onCreate");
        setContentView(R.layout.activity_orders);
        Utilities.setTheme(this);

        // When not logged in, or while logging out, the activity starts MainActivity with
        // clear-top and finishes without building any fragments.
        dataAccess = DataAccess.getInstance();
        if (!dataAccess.isLoggedIn() || dataAccess.isLoggingOut()) {
            Log.error("Can't display order screen - not logged in or logging out in progress");
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Resources res = getResources();
            String dispatchString = res.getString(R.string.dispatch);
            Utilities.setTitle(this, dispatchString);

            // After recreation the fragment manager already holds the list fragment, so a new one
            // is added only when none is found, and the info dialog is shown only for a freshly
            // added list.
            OrderListFragment orderListFragment = (OrderListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.OrdersListFragment");
            boolean isNewListFragment = false;
            if (orderListFragment == null) {
                orderListFragment = addListFragment();
                isNewListFragment = true;
            }

            Intent intent = getIntent();
            if (intent.hasExtra(ORDER_JOB_ID)) {
                // The extra is removed once read so this same intent does not open the read screen
                // a second time; -1 is only the fallback for a value that hasExtra already
                // confirmed exists.
                long orderJobId = intent.getLongExtra(ORDER_JOB_ID, -1); // Order details requested
                intent.removeExtra(ORDER_JOB_ID);
                // On a version mismatch an error message is shown and the list stays; otherwise
                // the order is marked read before its read screen opens.
                if (checkOrderEngineVersionsMismatch(orderJobId)) {
                    Utilities.showMessage(this, res.getString(R.string.order_form_engine_error));
                } else {
                    dataAccess.markOrderJobRead(orderJobId);
                    showOrderReadFragment(orderJobId);
                }
            } else if (isNewListFragment) {
                orderListFragment.showInfoDialog(dataAccess, this, false);
            }

            Log.debug("Google Maps API Key: {}", Utilities.getSha1Hex(getString(R.string.google_maps_key)));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is neither stored nor inspected; its arrival only refreshes the list.
        super.onNewIntent(intent);
        updateOrderListFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The home arrow keeps the soft keyboard hidden and then follows the same back
                // handling as the hardware back key.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onOrderSelected(long orderJobId) {
        Log.debug("OrderActivity.onOrderSelected - orderJobId: {}", orderJobId);
        showOrderReadFragment(orderJobId);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.debug("OrderActivity.onPause");

        // Pairs with the registration in onResume, so broadcast driven list refreshes happen only
        // while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onRemovedOrderSelected(long orderJobId) {
        Log.debug("OrderActivity.onRemovedOrderSelected - orderJobId: {}", orderJobId);
        showAlertDialogFragment(REMOVED_ORDER_SELECTED, R.string.order_removed, orderJobId);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug("OrderActivity.onResume");

        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onSaveFormDraft(FormData formData, Object formTag) {
        // formTag must be an OrderJobTag; the draft is stored for its order job id and status
        // index.
        OrderJobTag tag = (OrderJobTag) formTag;
        Log.debug("OrderActivity.onSaveFormDraft() - orderJobId: {} statusIndex: {}", tag.getOrderJobId(), tag.getStatusIndex());

        dataAccess.saveOrderJobStatusFormData(tag.getOrderJobId(), tag.getStatusIndex(), formData);

        // Popping removes the form pager and returns to the read screen, whose bottom bar is told
        // that form data now exists for the order.
        fragmentManager.popBackStack(); // Go back to order read
        orderReadSetBottomNavBarVisibility(true);
        showHomeBackButton();
    }

    @Override
    public void onSendForm(Form form, FormData formData, Object formTag) {
        // An IllegalArgumentException from this block is shown as a toast and logged; if it comes
        // from the submit call, no pop happens and the form pager stays open.
        try {
            OrderJobTag tag = (OrderJobTag) formTag;
            Log.debug("OrderActivity.onSendForm() - orderJobId: {} statusIndex: {}", tag.getOrderJobId(), tag.getStatusIndex());

            OrderJob orderJob = dataAccess.submitOrderJobStatusFormUpdate(this, tag.getOrderJobId(),
                    tag.getStatusIndex(), form, formData);

            updateOrderListFragment();

            fragmentManager.popBackStack(); // Remove FormPagerFragment from back stack
            // Two pops take the stack from the form pager back past the read screen to the list.
            if (orderJob.statusIsFinal() || orderJob.getSyncStatus() == SyncStatusType.Removed) { // Form for final status was submitted, finish OrderReadFragment
                fragmentManager.popBackStack(); // Remove OrderReadFragment from back stack
            } else {                            // Form for interim status was submitted, update OrderReadFragment
                // For an interim status the read screen stays, and with no form data left its bar
                // shows the status button again.
                orderReadSetBottomNavBarVisibility(false);
            }
            showHomeBackButton();
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.error("onSendForm: ", e);
        }
    }

    @Override
    public void onSignatureActivityVisibilityChange(boolean signatureActivityVisible) {
        // Forwards the signature screen's visibility to the base activity's
        // setSignatureActivityVisible.
        setSignatureActivityVisible(signatureActivityVisible);
    }


    @Override
    public void onStatusButtonPressed(long orderJobId) {
        // The flag is set before the dialog opens; later taps only log until onStatusCancelled or
        // onStatusSelected clears it.
        if (!inhibitStatusButtonPress) {
            inhibitStatusButtonPress = true;

            Log.debug("OrderActivity.onStatusButtonPressed - orderJobId: {}", orderJobId);
            showOrderStatusDialogFragment(orderJobId);
        } else {
            Log.debug("OrderActivity.onStatusButtonPressed - inhibit");
        }
    }

    @Override
    public void onStatusCancelled() {
        Log.debug("OrderActivity.onStatusCancelled");
        inhibitStatusButtonPress = false;
    }

    @Override
    public void onStatusSelected(long orderJobId, OrderStatus status) {
        Log.debug("OrderActivity.onStatusSelected - orderJobId: {} orderStatus.label: {} orderStatus.index: {}",
                orderJobId, status.getLabel(), status.getIndex());

        // A status whose form needs an unsupported engine version is refused before anything is
        // submitted, and the flag is cleared so the status button works again.
        if (status.getForm() != null && !status.getForm().isEngineVersionSupported()) {
            Log.error("Order status change aborted due to form engine version not supported - {}", status.getForm().getEngineVersionsStr());
            Utilities.showMessage(this, getResources().getString(R.string.form_engine_error));
            inhibitStatusButtonPress = false;
        } else {
            // The status is submitted first, then an attached read screen is updated to show it.
            dataAccess.submitOrderJobStatusUpdate(this, orderJobId, status);

            NewOrderReadFragment newOrderReadFragment = (NewOrderReadFragment) fragmentManager
                    .findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment");
            if (newOrderReadFragment != null) {
                newOrderReadFragment.updateOrderStatus(status);
            }

            // Three outcomes follow: no form and a final status pops the read screen and refreshes
            // the list; no form and an interim status stays on the read screen; a form opens the
            // form pager for that status index, which ends in onSaveFormDraft or onSendForm.
            if (status.getForm() == null) {
                if (status.isFinalStatus()) { // Order updated to final status and no form fields, finish screen
                    fragmentManager.popBackStack();
                    updateOrderListFragment();
                }
            } else {
                showOrderStatusFormFragment(orderJobId, status.getIndex());
            }
            inhibitStatusButtonPress = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sent on every stop, including when the activity finishes.
        Broadcast.send(this, "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");
    }

    @Override
    public void onTransportError() {
        // Opens MainActivity without clear-top and finishes this activity.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onUnreadOrderSelected(long orderJobId) {
        Log.debug("OrderActivity.onUnreadOrderSelected - orderJobId: {}", orderJobId);
        // The order is marked read and the list refreshed, without opening the read screen.
        dataAccess.markOrderJobRead(orderJobId);
        updateOrderListFragment();
    }

    /**
     * Performs the default back navigation, bypassing this activity's back press handling.
     */
    public void triggerBackPress() {
        // Calls the base back handling directly, so the form pager checks in onBackPressed are
        // skipped.
        super.onBackPressed();
    }

    /**
     * Registered in onResume for the order update action only; validateIntentAction drops any
     * intent whose action does not match before the list is refreshed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS", null)) {
                return;
            }
            updateOrderListFragment();
        }
    };

    public void showOrderStatusDialogFragment(long orderJobId) {
        Log.debug("OrderActivity.showOrderStatusDialogFragment - orderJobId: {}", orderJobId);

        OrderStatusDialogFragment df = OrderStatusDialogFragment.newInstance(orderJobId);
        df.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment");
    }

    /**
     * The home arrow is hidden while the form is shown; the form pager replaces the read screen in
     * the container and goes on the back stack, so a draft save or a send can pop back to it. The
     * pager is given the Dispatching module's name.
     */
    public void showOrderStatusFormFragment(long orderJobId, int statusIndex) {
        Log.debug("OrderActivity.showOrderStatusFormFragment - orderJobId: {} statusIndex: {}", orderJobId, statusIndex);

        hideHomeBackButton();

        FormPagerFragment formPagerFragment = FormPagerFragment.newInstance(dataAccess.getModule(ModuleType.Dispatching).getName(), orderJobId, statusIndex);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.orders_container, formPagerFragment, "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
}
