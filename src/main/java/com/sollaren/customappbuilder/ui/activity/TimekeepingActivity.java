/*
 * Runs the timekeeping screen for the Module passed in the intent. Fragments call back through the
 * listener methods. Choosing an event either submits it at once through DataAccess or, for a root
 * event with a start or end form, pushes a FormPagerFragment. That form is then sent or cancelled
 * from the menu, the back key or the confirm dialog, and either path pops it off the back stack.
 * The static downloadInProgress flag and the ProgressDialog outlive activity instances, so a reset
 * request started from the failed-events alert still shows progress after the screen is recreated.
 * A local UPDATE_TIMEKEEPING receiver and a system TIME_TICK receiver are registered in onResume
 * and removed in onPause.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingListFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.sollaren.federal.R;

import org.joda.time.format.DateTimeFormatter;

public class TimekeepingActivity extends BaseActionBarActivity implements
        TimekeepingActivityListener,
        AlertDialogFragment.Listener,
        ConfirmDialogFragment.Listener {
    /**
     * Extra key for the serialized Module; the failure notification intent and the
     * location-service extras use it too.
     */
    public static final String MODULE = "module";

    /**
     * Dialog ids route the dismiss callback to the reset request and the positive callback to
     * cancelling a form.
     */
    public static final int DIALOG_ID_FAILED_EVENTS_DETECTED = 1;
    public static final int DIALOG_ID_CANCEL_EVENT = 2;

    /**
     * Tag passed with the timekeeping state request started after failed events are detected.
     */
    private static final String CANCEL_TIMEKEEPING_STATE_REQUEST = "cancel_timekeeping_state_request";

    /**
     * Static, so it survives recreation. It is set when the reset request starts and cleared in
     * both callbacks; while it is true, onCreate and onResume show the progress dialog again.
     */
    private static boolean downloadInProgress;

    /**
     * Static and nulled after dismissal, so showProgressDialog can tell whether one is already up
     * and never stacks two.
     */
    private static ProgressDialog pd;

    /**
     * Module specified when transitioning here through notification or bundle.
     */
    private Module module;

    /**
     * For committing new fragments in this activity.
     */
    private FragmentTransaction transaction;

    /**
     * Reference to the Timekeeping Fragment.
     */
    private TimekeepingFragment timekeepingFragment;

    /**
     * Private reference to DataAccess
     */
    private IDataAccess da;

    /**
     * Formatter for event times.
     */
    private DateTimeFormatter timeFormatter;

    private Dialog dialogInfo;

    /**
     * Callback for when actions occur to update the timekeeping list.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores other actions. It refreshes the list only when a list fragment is registered
            // under its tag, that is, after showList has pushed one.
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING", null)) {
                return;
            }
            TimekeepingListFragment fragment = (TimekeepingListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.TimekeepingListFragment");
            if (fragment != null) {
                fragment.updateList();
            }
        }
    };

    /**
     * Updates the displayed times every minute.
     */
    private BroadcastReceiver timeTickReceiver;

    /**
     * Builds an intent that reopens this activity with the timekeeping module and posts it under
     * notification id 1005. enableMainScreenNotification cancels that same id when the screen is
     * opened.
     */
    public static void createTimekeepingSubmissionFailedNotification(Context context,
                                                                     long moduleId) {
        Intent notificationIntent = new Intent(MainApp.getAppContext(), TimekeepingActivity.class);
        Module timekeepingModule = DataAccess.getInstance().getModule(moduleId);
        notificationIntent.putExtra(MODULE, timekeepingModule);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationMgr.createNotification(
                context,
                1005,
                context.getString(R.string.timekeeping_failure_notification1),
                context.getString(R.string.timekeeping_failure_notification2),
                (String) null,
                true,
                false,
                false,
                -1L,
                true,
                "cab_high_importance_channel",
                notificationIntent
        );

        // If a notification is currently up running as a result of GPS tracking, then remap its intent
        // to that of the managed timekeeping screen.
        LocationService locService = MainApp.getInstance().getLocationService();
        // Remapping happens only while the location service is running; otherwise only the
        // notification above is posted.
        if (locService != null) {
            Log.debug("Mapping GPS tracking notification to timekeeping screen");
            Bundle extras = new Bundle();
            extras.putSerializable(MODULE, timekeepingModule);
            locService.enableTimekeepingScreenNotification(extras);
        }
    }

    /**
     * Remap running GPS tracking service notification back to main activity, just in case this is currently the one that's showing.
     */
    private void enableMainScreenNotification() {
        // Called from onCreate and onNewIntent. Opening the screen, including from the failure
        // notification, points the GPS notification back at the main screen and clears
        // notification 1005.
        LocationService locService = MainApp.getInstance().getLocationService();
        if (locService != null) {
            Log.debug("Mapping GPS tracking notification notification to main screen");
            locService.enableMainScreenNotification();
        }
        NotificationMgr.cancelNotification(this, 1005);
    }

    private FormPagerFragment getFormPagerFragment() {
        // Returns null when no form is in the container; callers check for null and also check
        // isVisible.
        return (FormPagerFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
    }

    private void hideProgressDialog() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    private void refreshEventsDisplay(boolean immediately) {
        // The field is looked up again because after recreation it may point to an old instance;
        // nothing happens if the fragment is absent.
        timekeepingFragment = (TimekeepingFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.TimekeepingFragment");

        if (timekeepingFragment != null) {
            timekeepingFragment.refreshEventsDisplay(true, immediately);
        }
    }

    /**
     * Only root events get a clock-in or clock-out label. For example, a root start event at 9:05
     * gives "Clock in : 9:05" in the short time format, while a non-root event gets a title
     * beginning with " : ". A null event leaves the title unchanged.
     */
    @SuppressLint("NewApi")
    private void setHeader(TimekeepingEvent event) {
        if (event != null) {
            String header = "";

            if (event.isRoot()) {
                if (event.isStart()) {
                    header = getResources().getString(R.string.clock_in);
                } else {
                    header = getResources().getString(R.string.clock_out);
                }
            }

            header += " : " + timeFormatter.print(event.getTimestamp());
            Utilities.setTitle(this, header);
        }
    }

    private void showProgressDialog() {
        // onCreate and onResume can both call this while a reset is pending, so the null check
        // keeps it to one dialog.
        if (pd == null) {
            pd = ProgressDialog.show(this,
                    null,
                    getString(R.string.timekeeping_reset_in_progress));
        }
    }

    @Override
    public void dialogDismissed(int dialogId, long value1, long value2) {
        // Only the failed-events alert has an action here. Its dismissal starts the reset: it sets
        // the flag, shows progress, takes a wake lock and requests the timekeeping state.
        switch (dialogId) {
            case DIALOG_ID_FAILED_EVENTS_DETECTED:
                downloadInProgress = true;
                showProgressDialog();

                // The wake lock taken here is released in both the error and the success callback;
                // onRequestProgress does nothing.
                WakeLocks.acquireTransportThreadWakeLock(getApplicationContext());
                TransportManager.getInstance().getCabApiClient().getTimekeepingState(
                        CANCEL_TIMEKEEPING_STATE_REQUEST,
                        new RequestListener() {
                            @Override
                            public void onRequestError(TransportError error) {
                                // On error the dialog is closed, the error is shown, a login error
                                // is stored if isUnauthroizedOrForbiddenOrGone holds, and the
                                // activity finishes.
                                hideProgressDialog();

                                Utilities.showMessage(TimekeepingActivity.this, error.toString());

                                if (error.isUnauthroizedOrForbiddenOrGone()) {
                                    da.saveLoginError(error);
                                }

                                downloadInProgress = false;

                                finish();

                                WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                            }

                            @Override
                            public void onRequestProgress(String status) {
                            }

                            @Override
                            public void onRequestSuccess(Object response) {
                                hideProgressDialog();

                                Utilities.showMessage(TimekeepingActivity.this,
                                        getString(R.string.timekeeping_reset_done));

                                // On success the event display is refreshed at once so it matches
                                // the reset state.
                                refreshEventsDisplay(true);

                                downloadInProgress = false;

                                WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                            }
                        },
                        false,
                        true);

                break;
        }
    }

    /**
     * Declining the cancel confirmation just closes the dialog and keeps the form open.
     */
    @Override
    public void dialogNegative(int dialogId, Object data) {

    }

    @Override
    public void dialogPositive(int dialogId, Object data) {
        // Confirming cancels the visible form, closes the keyboard and pops the form so the
        // fragment beneath reappears; the data argument is unused.
        switch (dialogId) {
            case DIALOG_ID_CANCEL_EVENT:
                FormPagerFragment pagerFragment = getFormPagerFragment();
                if (pagerFragment != null) {
                    pagerFragment.cancelForm();
                }

                View view = getCurrentFocus();
                if (view != null) {
                    Utilities.closeSoftInput(this, view.getWindowToken());
                }

                fragmentManager.popBackStack();

                break;
        }
    }

    @Override
    public void failedEventsDetected() {
        // The alert's dismissal, handled in dialogDismissed, is what starts the reset request.
        showAlertDialogFragment(DIALOG_ID_FAILED_EVENTS_DETECTED,
                R.string.timekeeping_failure_error,
                0L);
    }

    /**
     * Called when a fragment aborts; finishes this activity.
     */
    @Override
    public void fragmentAbort() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The pager's static handler gets first chance; if it consumes the press nothing else
        // runs.
        if (FormPagerFragment.handleBackPress(fragmentManager)) {
            return;
        }

        FormPagerFragment fragment = getFormPagerFragment();

        // While a form is visible, back asks for confirmation instead of leaving. The text
        // combines the clock-in or clock-out label with the event time.
        if (fragment != null && fragment.isVisible()) {
            TimekeepingEvent event = (TimekeepingEvent) fragment.getTag2();

            String eventType;
            if (event.isStart()) {
                eventType = getResources().getString(R.string.clock_in);
            } else {
                eventType = getResources().getString(R.string.clock_out);
            }

            String bodyText = String.format(getString(R.string.form_time_cancel_dialog),
                    eventType,
                    timeFormatter.print(event.getTimestamp()));

            showConfirmDialogFragment(DIALOG_ID_CANCEL_EVENT,
                    bodyText,
                    Integer.valueOf(0));

            return;
        }

        // Without a visible form the default behaviour pops the back stack or finishes.
        super.onBackPressed();
    }

    @Override
    public void onCancelPressed(TimekeepingEvent event) {
        // Builds the same confirmation as onBackPressed. Any event that is not a start is labelled
        // clock out, non-root events included.
        String eventType;
        if (event.isStart()) {
            eventType = getResources().getString(R.string.clock_in);
        } else {
            eventType = getResources().getString(R.string.clock_out);
        }

        String bodyText = String.format(getString(R.string.form_time_cancel_dialog),
                eventType,
                timeFormatter.print(event.getTimestamp()));

        showConfirmDialogFragment(DIALOG_ID_CANCEL_EVENT,
                bodyText,
                Integer.valueOf(0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suppressActivityRecreate();
        setContentView(R.layout.activity_timekeeping);

        /*
         * Set the application color theme
         */
        Utilities.setTheme(this);

        Intent intent = getIntent();

        da = DataAccess.getInstance();

        timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(this);
        // getSerializableExtra returns null when the extra is absent. onListItemSelected and
        // showTimekeepingFormFragment dereference this module.
        module = (Module) intent.getSerializableExtra(MODULE);
        /** Get a reference to the existing TimekeepingFragment */
        timekeepingFragment = (TimekeepingFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.TimekeepingFragment");

        /** Show the timekeeping fragment if it is just being created for the first time */
        if (timekeepingFragment == null) {
            timekeepingFragment = TimekeepingFragment.newInstance(module, 0L);
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.timekeeping_container, timekeepingFragment, "com.sollaren.customappbuilder.ui.fragment.TimekeepingFragment");
            transaction.commit();
        }

        // Created here, so it is non-null from onCreate on, which the register and unregister
        // helpers check.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!Utilities.validateIntentAction(intent, Intent.ACTION_TIME_TICK, null)) {
                    return;
                }

                if (timekeepingFragment != null) {
                    timekeepingFragment.updateTimes();
                }
            }
        };

        // Shows progress again when a reset request from an earlier instance has not finished yet.
        if (downloadInProgress) {
            showProgressDialog();
        }

        enableMainScreenNotification();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FormPagerFragment fragment = getFormPagerFragment();

        // Send and cancel items are added only while a form is visible; otherwise the menu is
        // empty but still reported as shown.
        if (fragment != null && fragment.isVisible()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_time_form, menu);
        }
        return true;
    }

    /**
     * Handle a timekeeping list item click
     */
    @Override
    public void onListItemSelected(long id) {
        // Opens the submission for the picked list row with this module's ids and pushes it on the
        // back stack, so back returns to the list.
        TimekeepingSubmissionFragment fragment = TimekeepingSubmissionFragment.newInstance(id,
                module.getCompanyModuleId(),
                module.getVersion());

        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.timekeeping_container, fragment, "com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when the existing instance is brought forward, for example from the notification;
        // it remaps notifications and refreshes the display without the immediate option.
        enableMainScreenNotification();
        refreshEventsDisplay(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FormPagerFragment fragment = getFormPagerFragment();

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.form_time_menu_send:
                if (fragment != null && fragment.isVisible()) {
                    TimekeepingEvent event = (TimekeepingEvent) fragment.getTag2();
                    Form form = fragment.getForm();
                    FormData formData = fragment.getFormData();

                    // The form is sent only when it is visible and checkReqFields passes;
                    // onSendForm then pops it.
                    if (fragment.checkReqFields()) {
                        onSendForm(form, formData, event);
                    }
                }

                return true;
            case R.id.form_time_menu_cancel:
                if (fragment != null && fragment.isVisible()) {
                    // Cancel from the menu shows the same confirmation as the back key.
                    onCancelPressed((TimekeepingEvent) fragment.getTag2());
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Both receivers are removed and the progress dialog is dismissed with this window.
        // downloadInProgress stays set, so onResume shows a new dialog if the request is still
        // running.
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        unregisterTimeTickReceiver();

        hideProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"));

        registerTimeTickReceiver();

        // A reset that started before the pause still shows progress.
        if (downloadInProgress) {
            showProgressDialog();
        }
    }

    @Override
    public void onSaveFormDraft(FormData formData, Object timekeepingEventObj) {
    }

    /**
     * Fired by the Form when its form data is complete.
     *
     * @param form   The form that was completed
     * @param formData The form data for the form that has been completed
     */
    @Override
    public void onSendForm(Form form, FormData formData, Object timekeepingEventObj) {
        TimekeepingEvent timekeepingEvent = (TimekeepingEvent) timekeepingEventObj;
        // The event is submitted with the completed form, the keyboard is hidden and the form is
        // popped. The display is then refreshed immediately only for a root clock-out; for example
        // a root end event gives true, while a root start or a non-root event gives false.
        da.submitTimekeepingEvent(this, timekeepingEvent, form, formData);

        /* Hide the soft keyboard */
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        fragmentManager.popBackStack();

        boolean justClockedOut = timekeepingEvent.isRoot() && !timekeepingEvent.isStart();
        refreshEventsDisplay(justClockedOut);
    }

    @Override
    public void onSignatureActivityVisibilityChange(boolean signatureActivityVisible) {
        setSignatureActivityVisible(signatureActivityVisible);
    }

    @Override
    public boolean onTimekeepingEventSelected(TimekeepingStatusDefinition timekeepingStatusDef, TimekeepingEvent timekeepingEvent) {
        // Returns true only when the event is submitted directly. A root start with a start form,
        // or a root end with an end form, opens that form and returns false; so does an
        // unsupported engine version, after showing an error. Anything else, such as a non-root
        // event or a root start without a start form, is submitted with no form data.
        if (timekeepingEvent.isRoot()) {
            if (timekeepingEvent.isStart() && timekeepingStatusDef.getStartForm() != null) {
                if (!timekeepingStatusDef.getStartForm().isEngineVersionSupported()) {
                    String versions = timekeepingStatusDef.getStartForm().getEngineVersionsStr();
                    Log.error("Timekeeping start status change aborted due to form engine version not supported - {}", versions);
                    Utilities.showMessage(this, getResources().getString(R.string.form_engine_error));
                    return false;
                }

                showTimekeepingFormFragment(timekeepingEvent);

                return false;
            } else if (!timekeepingEvent.isStart() && timekeepingStatusDef.getEndForm() != null) {
                if (!timekeepingStatusDef.getEndForm().isEngineVersionSupported()) {
                    String versions = timekeepingStatusDef.getEndForm().getEngineVersionsStr();
                    Log.error("Timekeeping end status change aborted due to form engine version not supported - {}", versions);
                    Utilities.showMessage(this, getResources().getString(R.string.form_engine_error));
                    return false;
                }

                showTimekeepingFormFragment(timekeepingEvent);

                return false;
            }
        }

        da.submitTimekeepingEvent(this, timekeepingEvent, null, null);

        return true;
    }

    public void registerTimeTickReceiver() {
        // ACTION_TIME_TICK arrives once a minute and only to receivers registered in code, so
        // times are updated once before registering to avoid showing stale values until the next
        // tick.
        if (timeTickReceiver != null) {
            timekeepingFragment.updateTimes();
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    /**
     * Switches to a timekeeping list fragment
     */
    @Override
    public void showList() {
        // Pushes a fresh list under the tag the update receiver looks for; back returns to the
        // previous fragment.
        TimekeepingListFragment fragment = TimekeepingListFragment.newInstance();

        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.timekeeping_container, fragment, "com.sollaren.customappbuilder.ui.fragment.TimekeepingListFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Sets the title from the event, then pushes a pager built with the module name and the event.
     * The back-key and menu handlers cast the pager's getTag2 value to TimekeepingEvent.
     */
    public void showTimekeepingFormFragment(TimekeepingEvent timekeepingEvent) {
        setHeader(timekeepingEvent);

        FormPagerFragment fragment = FormPagerFragment.newInstance(module.getName(), timekeepingEvent);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.timekeeping_container, fragment, "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void unregisterTimeTickReceiver() {
        // Pairs with registerTimeTickReceiver and is called from onPause.
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
    }
}
