/*
 * Shows a module's form submission history with Close and New buttons. In driver punch mode it
 * also shows a running "time since last punch" label and asks for confirmation before a new punch
 * made within 30 minutes of the last one. Elapsed time is always the current clock minus
 * da.getDriverPunchTimeMs(); a stored value of -1 turns off both the label and the warning. The
 * label is refreshed by a Runnable on a Handler, which is started in onResume, removed in onPause,
 * and stops rescheduling itself once canShowDriverPunchTimer fails. A direct tap on New and a Yes
 * on the warning both end in listener.onOptionSelected(1000, true).
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomDriverPunchLandingAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DriverPunchLandingFragment extends BaseFragment implements ConfirmDialogFragment.Listener {
    /**
     * Passed to ConfirmDialogFragment and checked in dialogPositive, so only this dialog's Yes
     * starts a new punch.
     */
    private static final int DIALOG_ID_PUNCH_TOO_SOON = 1;
    private static final String COMPANY_MODULE_ID = "companyModuleId";
    /**
     * The label is refreshed every 10 seconds, so the seconds shown can lag by up to that much.
     */
    private static final long DRIVER_PUNCH_TIME_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    /**
     * 30 minutes. The warning text shows this value divided by 60000, which is 30.
     */
    private static final long DRIVER_PUNCH_TIME_B4_WARNING = TimeUnit.MINUTES.toMillis(30);
    private static final String IS_DRIVER_PUNCH = "isDriverPunch";

    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment";
    /**
     * 3 hours. Once elapsed time reaches this value, the label is hidden and stops ticking.
     */
    public static final long DRIVER_PUNCH_TIME_B4_HIDE = TimeUnit.HOURS.toMillis(3);
    /**
     * Compared against the stored last-punch time; when the stored value equals -1, the timer is
     * hidden and the too-soon warning is skipped.
     */
    public static final long DRIVER_PUNCH_FORCE_HIDE_FLAG = -1;

    private Activity context;
    private CustomDriverPunchLandingAdapter adapter;
    private FormOptionsActivityListener listener;
    private IDataAccess da;
    private long companyModuleId;
    private boolean isDriverPunch;
    private Handler handler;
    private TextView driverPunchTimerLabel;

    /**
     * Each run shows the elapsed time in whole seconds; for example, 3,725,400 ms becomes 3725
     * seconds before formatting. The run then either schedules itself again or hides the label, so
     * exactly one pending tick exists while the timer is visible.
     */
    private Runnable displayDriverPunchTimer = new Runnable() {
        @Override
        public void run() {
            long elapsedTime = getElapsedDriverPunchTimeMs();
            String hhmmss = Utilities.convertSecondsToHMmSs(elapsedTime / 1000, false);
            // The format pattern comes from a resource and is filled with the formatted
            // elapsed-time string using Locale.US.
            driverPunchTimerLabel.setText(String.format(Locale.US, getString(R.string.time_since_last_punch), hhmmss));

            // Re-checked on every tick, so the loop ends by itself at the 3-hour mark or when the
            // fragment is no longer resumed.
            if (canShowDriverPunchTimer()) {
                handler.postDelayed(displayDriverPunchTimer, DRIVER_PUNCH_TIME_UPDATE_INTERVAL);
            } else {
                Log.debug("displayDriverPunchTimer.run(): Hiding punch timer");
                driverPunchTimerLabel.setVisibility(View.GONE);
            }
        }
    };

    /**
     * All three conditions must hold. isResumed() stops a tick that fires after a pause from
     * rescheduling. The limit is strict, so at 2h59m the timer shows and at exactly 3h it hides.
     */
    private boolean canShowDriverPunchTimer() {
        long elapsedTime = getElapsedDriverPunchTimeMs();
        long lastPunchTime = da.getDriverPunchTimeMs();

        return isResumed() && lastPunchTime != DRIVER_PUNCH_FORCE_HIDE_FLAG && elapsedTime < DRIVER_PUNCH_TIME_B4_HIDE;
    }

    /**
     * Returns true only when a real punch time is stored and the elapsed time is at most 30
     * minutes. For example, 10 minutes gives true and a warning; exactly 30 minutes is still too
     * early because the test uses '>'.
     */
    private boolean checkDriverPunchTooEarly() {
        long elapsedTime = getElapsedDriverPunchTimeMs();
        long timeBeforeTooSoon = da.getDriverPunchTimeMs();

        if (timeBeforeTooSoon == DRIVER_PUNCH_FORCE_HIDE_FLAG || elapsedTime > DRIVER_PUNCH_TIME_B4_WARNING) {
            if (timeBeforeTooSoon == DRIVER_PUNCH_FORCE_HIDE_FLAG) {
                Log.debug("checkDriverPunchTooEarly(): Punch timer was forced hidden - ok");
            } else {
                Log.debug("checkDriverPunchTooEarly(): Punch with {} remaining - ok", elapsedTime);
            }
            return false;
        } else {
            Log.debug("checkDriverPunchTooEarly(): Punch with {} remaining - too early", elapsedTime);
            return true;
        }
    }

    /**
     * If the stored time lies in the future, for example after a clock change, the result is
     * negative and counts as below both thresholds.
     */
    private long getElapsedDriverPunchTimeMs() {
        return System.currentTimeMillis() - da.getDriverPunchTimeMs();
    }

    /**
     * Removing the pending callback stops the Runnable from touching the label while the fragment
     * is paused.
     */
    private void hideDriverPunchTimer() {
        handler.removeCallbacks(displayDriverPunchTimer);
        driverPunchTimerLabel.setVisibility(View.GONE);
    }

    /**
     * finite is stored under IS_DRIVER_PUNCH and decides whether the timer and the too-soon
     * warning are used at all.
     */
    public static DriverPunchLandingFragment newInstance(long companyModuleId, boolean finite) {
        DriverPunchLandingFragment fragment = new DriverPunchLandingFragment();
        Bundle args = new Bundle();
        args.putLong(COMPANY_MODULE_ID, companyModuleId);
        args.putBoolean(IS_DRIVER_PUNCH, finite);
        fragment.setArguments(args);
        return fragment;
    }

    private void showDriverPunchTimer() {

        if (canShowDriverPunchTimer()) {
            Log.debug("showDriverPunchTimer(): Showing punch timer");
            driverPunchTimerLabel.setVisibility(View.VISIBLE);
            // post runs the first tick right away instead of leaving the label blank for 10
            // seconds.
            handler.post(displayDriverPunchTimer);
        } else {
            Log.debug("showDriverPunchTimer(): Hiding punch timer");
            driverPunchTimerLabel.setVisibility(View.GONE);
        }
    }

    private void showDriverPunchWarningDialog() {
        Log.debug("showDriverPunchWarningDialog(): Showing punch warning dialog");
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(DIALOG_ID_PUNCH_TOO_SOON,
                getString(R.string.driver_punch_warning, DRIVER_PUNCH_TIME_B4_WARNING / 60000),
                R.string.yes, R.string.no, 0);
        // Makes this fragment the dialog's target fragment, which the dialog can reach through
        // getTargetFragment.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
    }

    @Override
    public void dialogNegative(int id, Object object) {
        // A No answer leaves the driver on the list with nothing changed.
        Log.debug("dialogPositive(): Driver responded no");
    }

    @Override
    public void dialogPositive(int id, Object object) {
        if (id == DIALOG_ID_PUNCH_TOO_SOON) {
            Log.debug("dialogPositive(): Driver responded yes");
            // Yes continues exactly as a New tap would when the punch is not too early.
            listener.onOptionSelected(1000, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException unless the hosting activity implements
        // FormOptionsActivityListener.
        this.listener = (FormOptionsActivityListener) activity;
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        companyModuleId = getArguments().getLong(COMPANY_MODULE_ID);
        isDriverPunch = getArguments().getBoolean(IS_DRIVER_PUNCH);
        // A Handler built with no arguments uses the Looper of the thread running onCreate, so the
        // label updates run on that same thread.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_punch_landing, container, false);
        driverPunchTimerLabel = (TextView) view.findViewById(R.id.driver_punch_timer_label);
        final Button closeButton = (Button) view.findViewById(R.id.driver_punch_close);
        final Button newButton = (Button) view.findViewById(R.id.driver_punch_new);
        ListView listView = (ListView) view.findViewById(R.id.driver_punch_listview);

        listView.setEmptyView(view.findViewById(R.id.driver_punch_listview_empty));

        // Without touch input, D-pad left and right from the list move focus to Close and New.
        // Other keys return false, so the list handles them as usual.
        if (!Utilities.isTouchAvailable(context)) {
            listView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int code, KeyEvent keyEvent) {
                    if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                        closeButton.requestFocus();
                        return true;
                    } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        newButton.requestFocus();
                        return true;
                    }

                    return false;
                }
            });
        }

        // adapter stays null until the view exists, which is why updateList checks it first.
        listView.setAdapter(adapter = new CustomDriverPunchLandingAdapter(context));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The too-early check runs only in driver punch mode; otherwise New proceeds at
                // once.
                if (isDriverPunch && checkDriverPunchTooEarly()) {
                    showDriverPunchWarningDialog();
                } else {
                    listener.onOptionSelected(1000, true);
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isDriverPunch) {
            hideDriverPunchTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reloaded on every resume, so submissions made on another screen appear when
        // the user returns.
        updateList();
        if (isDriverPunch) {
            showDriverPunchTimer();
        }
    }

    public void updateList() {
        if (adapter != null) {
            // Items are requested in SortOrder.Descending order.
            List<SubmissionHistoryItem> formSubmissionHistoryList = da.getFormSubmissionHistoryList(companyModuleId, SortOrder.Descending);
            adapter.updateItems(formSubmissionHistoryList);
        }
    }
}
