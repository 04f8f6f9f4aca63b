/*
 * Shows the current timekeeping session as a list of clock, break and lunch events grouped under
 * date headers, with buttons that record new events and labels for the status, the time in the
 * current status and a running total. onCreateView loads the session and the module definition
 * that matches it, and asks the listener to abort if the definition is missing or unsupported. It
 * then styles the three buttons from the configured button color and calls refreshEventsDisplay. A
 * button click builds a minute-aligned event from the status definition stored in the button's tag
 * and passes it to the listener; if the listener accepts it, the session is reloaded and addEvents
 * rebuilds the list. addEvents replays the events in order through the shared fields currentEvent,
 * previousEventTimestamp and completedEventsDuration, which updateTimes then turns into the
 * duration and total labels.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivityListener;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class TimekeepingFragment extends BaseFragment {

    public static final String TIMEKEEPING_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.TimekeepingFragment";
    /**
     * Passed as the session id to getTimekeepingSession to ask for the current session, not a
     * stored one.
     */
    public static final int CURRENT_SESSION = -1;

    /**
     * isTablet sets the date header gravity; isUiTestingEnabled decides whether buttons get the
     * content descriptions used by UI tests.
     */
    private boolean isTablet, isUiTestingEnabled;

    private IDataAccess da;
    private Resources res;

    private Module module;
    private TimekeepingSession session;
    private TimekeepingModuleDefinition timekeepingModuleDefinition;

    private TextView statusLabel, duration, total;
    private TextView buttonClock, buttonBreak, buttonLunch;
    private LinearLayout eventList;
    private Context context;

    /**
     * Read in onCreate from the hosting activity's intent extra "formId", defaulting to 0, not
     * from the fragment arguments.
     */
    private long formId;
    /**
     * Set true in onCreate and cleared once a click records anything other than a root start.
     * While it is true, addEvents clears the screen if the last replayed event is a root end.
     */
    private boolean new_from_TKA;

    /**
     * Host activity set in onAttach. It receives the abort, list, new-event and failed-events
     * callbacks.
     */
    private TimekeepingActivityListener listener;

    // Variables for tracking current screen state as timekeeping events are being processed
    private int currentYear, currentMonth, currentDay;
    /**
     * currentEvent is the last event replayed by addEvents, or null after clearTable;
     * getDurationString and updateTimes read it.
     */
    private TimekeepingEvent currentEvent;
    private TimekeepingStatusDefinition currentStatusDef;
    /**
     * previousEventTimestamp is the epoch millis of the previously replayed event (0 after a
     * reset). completedEventsDuration sums the intervals closed by clock out, break and lunch
     * events.
     */
    private long previousEventTimestamp = 0, completedEventsDuration = 0;

    // preventing double clicking
    private long mLastClickTime = 0;

    /**
     * Both are assigned in onCreateView before the first refresh. timeFormat prints row times and
     * preview titles, and dateFormat prints the date headers.
     */
    private DateTimeFormatter timeFormat, dateFormat;

    /**
     * Puts the serializable module and formId in the arguments; onCreateView reads "module" back
     * from them.
     */
    public static TimekeepingFragment newInstance(Module module, long formId) {
        TimekeepingFragment fragment = new TimekeepingFragment();
        Bundle args = new Bundle();
        args.putSerializable("module", module);
        args.putLong("formId", formId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The host activity must implement TimekeepingActivityListener, otherwise this cast throws
        // ClassCastException.
        listener = (TimekeepingActivityListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View viewFinal = inflater.inflate(R.layout.fragment_timekeeping, container, false);

        // da and res must be set before getTimekeepingModuleDef and refreshEventsDisplay run.
        // refreshEventsDisplay returns early while da is still null.
        da = DataAccess.getInstance();
        res = context.getResources();

        setHasOptionsMenu(true);

        module = (Module) getArguments().getSerializable("module");

        // The session is loaded first because getTimekeepingModuleDef picks the definition version
        // from it when it is active.
        session = da.getTimekeepingSession(CURRENT_SESSION, false, false);

        // On failure the bare layout is returned without wiring any views, so the button and label
        // fields stay null.
        if (!getTimekeepingModuleDef()) {
            listener.fragmentAbort();
            return viewFinal;
        }

        // Legacy events of an active session are handed to submitLegacyTimekeepingEvents with the
        // resolved definition before anything is displayed.
        if (session.isActive() && session.hasLegacyEvents()) {
            Log.warn("Legacy timekeeping events present - submitting now");
            da.submitLegacyTimekeepingEvents(context, session.getSessionId(), timekeepingModuleDefinition);
        }

        isTablet = Utilities.isTablet();

        Utilities.setTitle((AppCompatActivity) getActivity(), module.getName());

        statusLabel = viewFinal.findViewById(R.id.timekeeping_status_label);
        buttonClock = viewFinal.findViewById(R.id.timekeeping_button_clock);
        buttonBreak = viewFinal.findViewById(R.id.timekeeping_button_break);
        buttonLunch = viewFinal.findViewById(R.id.timekeeping_button_lunch);
        duration = viewFinal.findViewById(R.id.timekeeping_duration);
        total = viewFinal.findViewById(R.id.timekeeping_total);
        eventList = viewFinal.findViewById(R.id.timekeeping_event_list);

        // Button text is white when the parsed button color is dark, and black_100 otherwise.
        int primaryColor = Color.parseColor(da.getButtonColor());
        int secondaryColor = res.getColor(R.color.black_100);
        if (Utilities.isDarkColor(primaryColor)) {
            secondaryColor = res.getColor(R.color.white);
        }

        // The same color at alpha 190 of 255 (about 75% opaque) is the pressed and focused
        // background. For example, primary #3366CC becomes argb(190, 0x33, 0x66, 0xCC).
        int transparentColor = Color.argb(190, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));

        // StateListDrawable uses the first state set that matches, so the empty set, which matches
        // everything, is added last as the default. Each button gets its own drawable instance.
        StateListDrawable lunchDrawables = new StateListDrawable();
        lunchDrawables.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(transparentColor));
        lunchDrawables.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(transparentColor));
        lunchDrawables.addState(new int[]{}, new ColorDrawable(primaryColor));

        StateListDrawable clockDrawables = new StateListDrawable();
        clockDrawables.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(transparentColor));
        clockDrawables.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(transparentColor));
        clockDrawables.addState(new int[]{}, new ColorDrawable(primaryColor));

        StateListDrawable breakDrawables = new StateListDrawable();
        breakDrawables.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(transparentColor));
        breakDrawables.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(transparentColor));
        breakDrawables.addState(new int[]{}, new ColorDrawable(primaryColor));

        buttonClock.setBackgroundDrawable(clockDrawables);
        buttonBreak.setBackgroundDrawable(breakDrawables);
        buttonLunch.setBackgroundDrawable(lunchDrawables);

        buttonClock.setTextColor(secondaryColor);
        buttonBreak.setTextColor(secondaryColor);
        buttonLunch.setTextColor(secondaryColor);

        buttonClock.setOnClickListener(buttonClickListener);
        buttonBreak.setOnClickListener(buttonClickListener);
        buttonLunch.setOnClickListener(buttonClickListener);

        // This sets the tags that buttonClickListener reads, so it has to run before any click is
        // handled.
        updateButtonsFromTimekeepingModuleDef();

        // The formatters must exist before refreshEventsDisplay, because addEvents prints every
        // row time with timeFormat.
        timeFormat = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(requireContext());
        dateFormat = DateTimeFormatHelper.INSTANCE.getFullDateFormatter(requireContext());

        // Passes false, false because the session and the definition were both loaded just above.
        refreshEventsDisplay(false, false);

        return viewFinal;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_timekeeping, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The list menu item is handed to the listener, and the event is reported as consumed.
        if (id == R.id.timekeeping_menu_list) {
            listener.showList();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        formId = getActivity().getIntent().getLongExtra("formId", 0);

        // Every new instance starts with the flag set, so a session that already ended is shown as
        // a cleared clocked-out screen.
        setNew_from_TKA(true);

        isUiTestingEnabled = Utilities.isUiTestingEnabled();
    }

    /**
     * Stores the header's date so addEvents only adds another header when an event falls on a
     * different day. The text size divides the pixel dimension by density to get dp: a 48 px
     * dimension at density 2 becomes 24 dp.
     */
    private void addDateHeader(DateTime dateTime) {
        currentYear = dateTime.getYear();
        currentMonth = dateTime.getMonthOfYear();
        currentDay = dateTime.getDayOfMonth();

        TextView dateHeader = new TextViewRobotoLight(context);
        LinearLayout.LayoutParams lpDate = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float textSize = context.getResources().getDimension(R.dimen.huge_text_size) / context.getResources().getDisplayMetrics().density;

        dateHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        dateHeader.setTextColor(Color.DKGRAY);
        dateHeader.setLayoutParams(lpDate);
        dateHeader.setGravity(isTablet ? Gravity.LEFT : Gravity.CENTER);
        dateHeader.setText(dateFormat.print(dateTime));

        eventList.addView(dateHeader);
    }

    /**
     * Removes all status rows from events list
     * <p>
     * Additionally clears timer and sets initial button states.
     */
    private void clearTable() {
        // Zeroing the date fields means the first replayed event never matches, so it always gets
        // a header.
        eventList.removeAllViews();
        currentYear = 0;
        currentMonth = 0;
        currentDay = 0;
        currentEvent = null;
        resetTotal();
        resetDuration();

        // Puts the screen in the clocked-out state: only the clock button, showing the root start
        // label, with the duration label hidden.
        buttonClock.setText(timekeepingModuleDefinition.getRoot().getStartLabel(context));
        buttonClock.setVisibility(View.VISIBLE);
        buttonBreak.setVisibility(View.GONE);
        buttonLunch.setVisibility(View.GONE);
        statusLabel.setText(res.getString(R.string.status_clocked_out));
        duration.setVisibility(View.GONE);

        if (isUiTestingEnabled) {
            buttonClock.setContentDescription(res.getString(R.string.timekeeping_clock_in));
        }
    }

    /**
     * Constructs the status duration label.
     */
    private String getDurationString(long millis) {
        StringBuilder builder = new StringBuilder();

        // The prefix depends on currentEvent. A clock end gets no prefix, and status ids other
        // than 1 to 3 get none either, which leaves the result starting with a space.
        switch (currentEvent.getStatusId()) {
            case 1: // clock
                if (currentEvent.isStart()) {
                    builder.append(res.getString(R.string.duration_clocked_in));
                }
                break;

            case 2: // break
                if (currentEvent.isStart()) {
                    builder.append(res.getString(R.string.duration_on_break));
                } else {
                    builder.append(res.getString(R.string.duration_clocked_in));
                }
                break;

            case 3: // lunch
                if (currentEvent.isStart()) {
                    builder.append(res.getString(R.string.duration_on_lunch));
                } else {
                    builder.append(res.getString(R.string.duration_clocked_in));
                }
                break;
        }

        // Whole hours are taken off first and seconds are dropped. For example, 3,725,000 ms is 1
        // h plus 125,000 ms, which is 2 min, giving " 1:02".
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        builder.append(" ").append(hours).append(":");

        if (minutes < 10) {
            builder.append(0);
        }

        builder.append(minutes);
        return builder.toString();
    }

    /**
     * Same h:mm layout without a prefix. Hours are not wrapped at 24: 45 minutes gives "0:45" and
     * 26 hours gives "26:00".
     */
    private String getTotalString(long millis) {
        StringBuilder builder = new StringBuilder();
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        builder.append(hours).append(":");

        if (minutes < 10) {
            builder.append(0);
        }

        builder.append(minutes);
        return builder.toString();
    }

    /**
     * Loads the timekeeping module definition for the corresponding internal timekeeping session
     * or module being displayed.
     * <p>
     * The method first checks for an active session. If there is none then the module version is
     * used instead. If the needed definition is not found or its engine version is not supported
     * then an error message is shown.
     *
     * @return <b>true</b> if the module definition is found and supported; <b>false</b> otherwise.
     */
    private boolean getTimekeepingModuleDef() {
        String moduleVersion;

        // An active session keeps the module version it was started with, so its events are shown
        // under that definition even if the module now has another version.
        if (session != null && session.isActive()) {
            moduleVersion = session.getModuleVersion();
            Log.debug("Timekeeping session active, using timekeeping module - CompanyModuleId: {} Version: {}", session.getCompanyModuleId(), moduleVersion);
            timekeepingModuleDefinition = da.getModuleTimekeeingDefinition(session.getCompanyModuleId(), moduleVersion);
        } else {
            moduleVersion = module.getVersion();
            Log.debug("Timekeeping session not active, using timekeeping module - CompanyModuleId: {} Version: {}", module.getCompanyModuleId(), moduleVersion);
            timekeepingModuleDefinition = da.getModuleTimekeeingDefinition(module.getCompanyModuleId(), moduleVersion);
        }

        if (timekeepingModuleDefinition == null) {
            Log.error("Timekeeping screen aborted due to missing timekeeping module version - expected version: {}", moduleVersion);
            // The error message has the expected version inserted into the resource string,
            // formatted with Locale.US.
            Utilities.showMessage(context, String.format(Locale.US, getResources().getString(R.string.timekeeping_module_error), moduleVersion));
            return false;
        }

        if (!timekeepingModuleDefinition.isEngineVersionSupported()) {
            Log.error("Timekeeping screen aborted due to engine version not supported - {}", timekeepingModuleDefinition.getEngineVersionsStr());
            Utilities.showMessage(context, getResources().getString(R.string.module_engine_error));
            return false;
        }

        return true;
    }

    /**
     * Resets cumulative duration display.
     */
    private void resetTotal() {
        // Also refreshes the total label, so after clearTable it reads "0:00".
        completedEventsDuration = 0;
        total.setText(getTotalString(completedEventsDuration));
    }

    /**
     * Resets current status duration tracking and its label.
     */
    private void resetDuration() {
        // With the tracking timestamp at 0, the first event after a clear is measured from the
        // epoch. A leading clock in adds nothing, because that case does not add to the total.
        previousEventTimestamp = 0;
        duration.setText("");
    }

    /**
     * Programmatically reloads timekeeping session display from the current timekeeping session data.
     * <p>
     * This method performs a full refresh of the display that involves the following steps,
     * <ul>
     * <li>Clears any existing timekeeping event rows, reset event time labels and time tracking
     * variables</li>
     * <li>Reset onscreen buttons to their initial state</li>
     * <li>Iterate through session events and insert timestamp rows</li>
     * <li>Update session status labels and timers</li>
     * </ul>
     */
    public void addEvents() {
        clearTable();
        // Intervals are measured between consecutive events in the order getTimekeepingEvents
        // returns them.
        for (TimekeepingEvent event : session.getTimekeepingEvents()) {

            currentEvent = event;
            // The status definition provides the start and end labels for this event's row and
            // buttons.
            currentStatusDef = timekeepingModuleDefinition.findStatusDefinitionByStatusId(currentEvent.getStatusId());

            // A new date header is added whenever the year, month or day differs from the last
            // header.
            if ((currentEvent.getTimestamp().getYear() != currentYear) ||
                    (currentEvent.getTimestamp().getMonthOfYear() != currentMonth) ||
                    (currentEvent.getTimestamp().getDayOfMonth() != currentDay)) {
                addDateHeader(currentEvent.getTimestamp());
            }

            TableRow row = new TableRow(context);
            TableRow.LayoutParams textViewLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

            TextView statusView = new TextViewRobotoLight(context);
            TextView timeView = new TextViewRobotoLight(context);

            statusView.setLayoutParams(textViewLayoutParams);
            timeView.setLayoutParams(textViewLayoutParams);

            // The medium dimension is converted from pixels to dp in the same way as the date
            // header.
            float textSize = context.getResources().getDimension(R.dimen.medium_text_size) / context.getResources().getDisplayMetrics().density;
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            statusView.setTextColor(Color.DKGRAY);
            timeView.setTextColor(Color.DKGRAY);
            timeView.setGravity(Gravity.RIGHT);

            row.addView(statusView);
            row.addView(timeView);

            String statusText = null;

            long millis = currentEvent.getTimestamp().getMillis();

            // Clock in adds nothing because the time before it is off the clock. Every other case
            // adds the time since the previous event, break time included. For example, in 9:00,
            // break 10:30 to 10:45, out 17:00 gives 90 + 15 + 375 = 480 min, shown as "8:00". An
            // unknown status id leaves statusText null, so the row shows only its time.
            switch (currentEvent.getStatusId()) {
                case 1: // clock
                    if (currentEvent.isStart()) {
                        // Clock In
                        buttonClock.setText(currentStatusDef.getEndLabel(context));
                        buttonBreak.setVisibility(View.VISIBLE);
                        buttonLunch.setVisibility(View.VISIBLE);

                        statusLabel.setText(res.getString(R.string.status_clocked_in));

                        duration.setVisibility(View.VISIBLE);

                        statusText = currentStatusDef.getStartLabel(context);

                        if (isUiTestingEnabled) {
                            setClockInUiTestingState();
                        }

                    } else {
                        // Clock Out
                        buttonClock.setText(currentStatusDef.getStartLabel(context));

                        buttonBreak.setVisibility(View.GONE);
                        buttonLunch.setVisibility(View.GONE);

                        statusLabel.setText(res.getString(R.string.status_clocked_out));

                        duration.setVisibility(View.GONE);

                        statusText = currentStatusDef.getEndLabel(context);
                        // The clock-out interval closes the session, so updateTimes uses this sum
                        // once the session is no longer active.
                        completedEventsDuration += (millis - previousEventTimestamp);

                        if (isUiTestingEnabled) {
                            buttonClock.setContentDescription(res.getString(R.string.timekeeping_clock_in));
                        }

                    }

                    // Only clock rows are clickable. The tag carries the event so the click
                    // handler can read it back from the view.
                    row.setClickable(true);
                    row.setTag(currentEvent);

                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(R.drawable.arrow_time);
                    TableRow.LayoutParams imageViewLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageViewLayoutParams.gravity = Gravity.CENTER;
                    // The margin is set in raw pixels, not scaled by density.
                    imageViewLayoutParams.leftMargin = 20;
                    // The arrow and the preview handler are added only when the event has a form
                    // preview.
                    if (currentEvent.getHasFormPreview()) {
                        row.addView(imageView, imageViewLayoutParams);
                        row.setContentDescription(res.getString(R.string.timekeeping_clock_in_form));

                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The event comes from the view's tag rather than from the loop
                                // variable. The title pairs the clock in or clock out string with
                                // the event time.
                                TimekeepingEvent curEvent = (TimekeepingEvent) v.getTag();
                                if (curEvent != null) {
                                    Intent goToDisplayForm = new Intent(context, FormPreviewActivity.class);
                                    String name = curEvent.isStart() ? getResources().getString(R.string.clock_in) : getResources().getString(R.string.clock_out);
                                    goToDisplayForm.putExtra("name", name + " : " + timeFormat.print(curEvent.getTimestamp()));
                                    goToDisplayForm.putExtra("id", curEvent.getId());
                                    goToDisplayForm.putExtra("timekeeping_form", true);

                                    startActivity(goToDisplayForm);
                                }
                            }
                        });
                    }
                    break;

                case 2: // break
                    if (currentEvent.isStart()) {
                        // Break Start
                        buttonBreak.setText(currentStatusDef.getEndLabel(context));
                        buttonClock.setVisibility(View.GONE);
                        buttonLunch.setVisibility(View.GONE);
                        buttonBreak.setVisibility(View.VISIBLE);

                        statusLabel.setText(res.getString(R.string.status_on_break));

                        statusText = currentStatusDef.getStartLabel(context);
                        completedEventsDuration += (millis - previousEventTimestamp);

                        if (isUiTestingEnabled) {
                            buttonBreak.setContentDescription(res.getString(R.string.timekeeping_break_end));
                        }

                    } else {
                        // Break End
                        buttonBreak.setText(currentStatusDef.getStartLabel(context));
                        buttonClock.setVisibility(View.VISIBLE);
                        buttonLunch.setVisibility(View.VISIBLE);

                        statusLabel.setText(res.getString(R.string.status_clocked_in));

                        statusText = currentStatusDef.getEndLabel(context);
                        completedEventsDuration += (millis - previousEventTimestamp);

                        if (isUiTestingEnabled) {
                            setClockInUiTestingState();
                        }
                    }

                    break;

                case 3: // lunch
                    if (currentEvent.isStart()) {
                        // Lunch Start
                        buttonLunch.setText(currentStatusDef.getEndLabel(context));
                        buttonClock.setVisibility(View.GONE);
                        buttonBreak.setVisibility(View.GONE);
                        buttonLunch.setVisibility(View.VISIBLE);

                        statusLabel.setText(res.getString(R.string.status_on_lunch));

                        statusText = currentStatusDef.getStartLabel(context);
                        completedEventsDuration += (millis - previousEventTimestamp);

                        if (isUiTestingEnabled) {
                            buttonLunch.setContentDescription(res.getString(R.string.timekeeping_lunch_end));
                        }

                    } else {
                        // Lunch End
                        buttonLunch.setText(currentStatusDef.getStartLabel(context));
                        buttonClock.setVisibility(View.VISIBLE);
                        buttonBreak.setVisibility(View.VISIBLE);

                        statusLabel.setText(res.getString(R.string.status_clocked_in));

                        statusText = currentStatusDef.getEndLabel(context);
                        completedEventsDuration += (millis - previousEventTimestamp);

                        if (isUiTestingEnabled) {
                            setClockInUiTestingState();
                        }
                    }

                    break;
            }

            // Updated after the switch so the next event measures its interval from this one.
            previousEventTimestamp = millis;

            statusView.setText(statusText);
            timeView.setText(timeFormat.print(currentEvent.getTimestamp()));
            eventList.addView(row);

        }

        // On a freshly created screen whose last event is a root end, the list is cleared. Because
        // clearTable nulls currentEvent, the updateTimes call below then changes nothing.
        if (new_from_TKA) {
            if (currentEvent != null) {
                if (currentEvent.isRoot() && !currentEvent.isStart()) {
                    clearTable();
                }
            }
        }

        updateTimes();
    }

    /**
     * Shared by all three buttons. Which status is recorded depends on the tag each button was
     * given.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks within 500 ms of the last accepted one are ignored. elapsedRealtime is
            // monotonic, so wall-clock changes do not affect the check.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // A button without a tag, for example a lunch button when no unpaid break is defined,
            // records nothing.
            TimekeepingStatusDefinition button = (TimekeepingStatusDefinition) v.getTag();
            if (button == null) {
                return;
            }

            TimekeepingEvent event = new TimekeepingEvent();
            // The timestamp is cut back to the whole minute, for example 09:14:37.250 becomes
            // 09:14:00.000.
            DateTime dateTime = new DateTime();
            int seconds = dateTime.getSecondOfMinute();
            int millis = dateTime.getMillisOfSecond();
            dateTime = dateTime.minusSeconds(seconds).minusMillis(millis);

            event.setTimestamp(dateTime);
            event.setStatusId(button.getStatusId());
            event.setRoot(button.isRoot());
            event.setPaid(button.isPaid());

            TextView buttonTxtView = (TextView) v;
            String btnTxt = buttonTxtView.getText().toString();

            // Start versus end is decided by the button's current text. addEvents switches the
            // text to the end label after a start, so matching the start label means a new start.
            if (btnTxt.equals(button.getStartLabel(context))) {
                event.setStart(true);
            } else {
                event.setStart(false);
            }

            // A root start opens a new session with a new id and the module's current version.
            // Every other event joins the loaded session, uses its version, and clears
            // new_from_TKA.
            if (event.isRoot() && event.isStart()) {
                event.setSessionId(da.getNewEntityId());
                event.setCompanyModuleId(module.getCompanyModuleId());
                event.setModuleVersion(module.getVersion());
            } else {
                event.setSessionId(session.getSessionId());
                event.setCompanyModuleId(session.getCompanyModuleId());
                event.setModuleVersion(session.getModuleVersion());
                setNew_from_TKA(false);
            }

            // The display is refreshed only if the listener accepts the event. A root end also
            // re-resolves the module definition, since the next session uses the module's version.
            if (listener.onTimekeepingEventSelected(button, event)) {
                boolean isSessionReload = event.isRoot() && !event.isStart();
                refreshEventsDisplay(true, isSessionReload);
            }

        }
    };

    /**
     * Returns the last event replayed by addEvents, or null when the screen was cleared.
     */
    public TimekeepingEvent getCurrentEvent() {
        return currentEvent;
    }

    /**
     * Programmatically rebuilds onscreen buttons based upon the current timekeeping module definition.
     * <p>
     * The list of breaks is enumerated; a paid break updates the break button and a non-paid break
     * updates the lunch button with its <b>break start</b> label.
     * <p>
     * Additionally, the <b>clock start</b> button is updated from the module defined label.
     */
    private void updateButtonsFromTimekeepingModuleDef() {
        // The clock button's tag is the root definition. For breaks, paid ones go to the break
        // button and unpaid ones to lunch; when several share a kind, the last one in the list
        // wins.
        buttonClock.setText(timekeepingModuleDefinition.getRoot().getStartLabel(context));
        buttonClock.setTag(timekeepingModuleDefinition.getRoot());

        for (TimekeepingStatusDefinition breakDef : timekeepingModuleDefinition.getBreaks()) {
            if (breakDef.isPaid()) {
                buttonBreak.setText(breakDef.getStartLabel(context));
                buttonBreak.setTag(breakDef);
            } else {
                buttonLunch.setText(breakDef.getStartLabel(context));
                buttonLunch.setTag(breakDef);
            }
        }
    }

    /**
     * Programmatically reloads timekeeping data and refreshes the display.
     *
     * @param isSessionChanged true to reload the current session from the data store
     * @param isSessionReload  true to reload the timekeeping module definition
     */
    public void refreshEventsDisplay(boolean isSessionChanged, boolean isSessionReload) {
        // Calls made before onCreateView has assigned da are ignored.
        if (da == null)
            return;

        if (isSessionChanged) {
            session = da.getTimekeepingSession(CURRENT_SESSION, false, false);
        }

        // The definition is re-resolved only on reload; if it is missing or unsupported, the
        // listener is asked to abort and nothing is redrawn.
        if (isSessionReload && (!getTimekeepingModuleDef())) {
            listener.fragmentAbort();
            return;
        }

        // Buttons are re-tagged and relabelled before addEvents, which then overrides the labels
        // for the replayed state.
        updateButtonsFromTimekeepingModuleDef();

        addEvents();

        // Failed submissions are reported after the display is rebuilt so the listener can start
        // syncing.
        if (session.hasFailedEvents()) {
            Log.error("Timekeeping submission failures detected - state sync started");
            listener.failedEventsDetected();
        }
    }

    /**
     * Update the cumulative total time worked
     */
    public void updateTimes() {
        // Does nothing when there is no current event, for example right after a root end has
        // cleared the screen.
        if (currentEvent != null) {
            long total;
            long now = new DateTime().getMillis();

            // If session is active build the total time up to this point
            // else use the pre-calculated sums.
            if (session.isActive()) {
                // For an active session the total is the time since the session started, breaks
                // included. For example, started at 9:00 and now 11:30 gives "2:30".
                total = (now - session.getSessionStart().getMillis());
            } else {
                total = completedEventsDuration;
            }

            // After a start event the duration counts from that event: a break started at 12:00,
            // seen at 12:20, shows the break prefix followed by " 0:20". After an end event the
            // duration shows the total instead.
            if (currentEvent.isStart()) {
                // Tracking timestamp is the beginning of an event
                // Calculate difference between now and the tracking timestamp
                long diff = now - previousEventTimestamp;
                duration.setText(getDurationString(diff));

            } else {
                // Tracking timestamp is the end of an event so show the total
                duration.setText(getDurationString(total));
            }

            this.total.setText(getTotalString(total));
        }
    }

    /**
     * Content descriptions for the clocked-in state, used only when UI testing is enabled.
     */
    private void setClockInUiTestingState() {
        buttonClock.setContentDescription(res.getString(R.string.timekeeping_clock_out));
        buttonBreak.setContentDescription(res.getString(R.string.timekeeping_break_start));
        buttonLunch.setContentDescription(res.getString(R.string.timekeeping_lunch_start));
    }

    private void setNew_from_TKA(boolean status) {
        new_from_TKA = status;
    }
}
