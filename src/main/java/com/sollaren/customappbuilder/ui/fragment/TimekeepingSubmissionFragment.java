/*
 * Shows the events of one timekeeping session grouped under date headers, with a total taken from
 * the clock-in event. newInstance packs the session id, company module id and module version into
 * the arguments. onCreateView reads them back, loads the module's status definitions, resets the
 * tracked date and calls addEvents, which builds rows into eventList. If the session has no
 * events, a message is shown and the fragment pops itself off the back stack. Clock rows that have
 * a form preview open FormPreviewActivity when tapped.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class TimekeepingSubmissionFragment extends BaseFragment {

    public static final String SESSION_ID = "sessionId";
    public static final String COMPANY_MODULE_ID = "companyModuleId";
    public static final String MODULE_VERSION = "moduleVersion";
    public static final String TIMEKEEPING_SUBMISSION_FRAGMENT_TAG = TimekeepingSubmissionFragment.class.getName();
    /**
     * Set in onAttach; every view this fragment builds by hand is created with it.
     */
    private Context context;
    /**
     * Year, month and day of the last date header written. addEvents compares each event against
     * these to decide when a new header is needed.
     */
    private int currentDay;
    private int currentMonth;
    private int currentYear;
    private DateTimeFormatter dateFormat;
    private LinearLayout eventList;
    private Resources res;
    private DateTimeFormatter timeFormat;
    /**
     * Loaded in onCreateView; addEvents looks up each event's status definition in it.
     */
    private TimekeepingModuleDefinition timekeepingModuleDefinition;
    /**
     * Shows the clock-in event's duration as hours and minutes.
     */
    private TextView total;

    /**
     * Helper method to create a date <code>TextView</code> and <code>View</code> which acts as the separator between days.
     * @param date The date to output.
     */
    private void addDateHeader(DateTime date) {
        // The date is recorded first, so later events on the same day add no further header.
        currentYear = date.getYear();
        currentMonth = date.getMonthOfYear();
        currentDay = date.getDayOfMonth();

        TextView t = new TextViewRobotoLight(context);

        LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        Resources r = context.getResources();
        float pxScale = context.getResources().getDisplayMetrics().density;
        // Dividing the pixel dimension by density gives dp, so with COMPLEX_UNIT_DIP the text ends
        // up at the dimension's own pixel size. For example, 48px at density 2 becomes 24dp, which
        // is drawn as 48px.
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, r.getDimension(R.dimen.huge_text_size) / pxScale);
        t.setLayoutParams(dateLayoutParams);
        t.setGravity(Gravity.CENTER);

        t.setText(dateFormat.print(date));

        eventList.addView(t);

        View v = new View(context);

        // A full-width separator 3dp tall, with 10dp of space above and below it.
        LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(3f, context));
        int viewMargin = Utilities.convertDpToPixels(10f, context);
        viewLayoutParams.setMargins(0, viewMargin, 0, viewMargin);
        v.setLayoutParams(viewLayoutParams);

        v.setBackgroundColor(r.getColor(R.color.black_35));

        eventList.addView(v);
    }

    private String getTotalString(long duration) {
        StringBuilder totalFormatted = new StringBuilder();

        // Minutes come from what is left after the whole hours are removed. For example, 3,900,000
        // ms gives 1 hour, leaving 300,000 ms, which is 5 minutes, so the result is 1:05. Seconds
        // are dropped, not rounded.
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration - (hours * 1000 * 60 * 60));

        totalFormatted.append(hours);
        totalFormatted.append(":");

        // Pads minutes to two digits. Hours are not padded and are not wrapped at 24.
        if (minutes < 10) {
            totalFormatted.append(0);
        }

        totalFormatted.append(minutes);

        return totalFormatted.toString();
    }

    /**
     * onCreateView reads these arguments back under the same keys.
     */
    public static TimekeepingSubmissionFragment newInstance(long sessionId, long companyModuleId, String moduleVersion) {
        TimekeepingSubmissionFragment f = new TimekeepingSubmissionFragment();

        Bundle b = new Bundle();
        b.putLong(SESSION_ID, sessionId);
        b.putLong(COMPANY_MODULE_ID, companyModuleId);
        b.putString(MODULE_VERSION, moduleVersion);

        f.setArguments(b);

        return f;
    }

    /**
     * Helper method which queries the database for a specific session's events and adds them to the UI.
     * @param sessionId The session id to query by.
     * @return <code>boolean</code> if the session had events.
     */
    public boolean addEvents(long sessionId) {
        // Relies on context, timekeepingModuleDefinition, eventList, total and both formatters,
        // which are set by onAttach and onCreateView. It must therefore run after both of those.
        TimekeepingSession session = DataAccess.getInstance().getTimekeepingSession(sessionId, false, false);


        // A missing session and an empty session both return false, which onCreateView treats as
        // no history.
        if(session == null || session.isEmpty()){
            return false;
        }
        else {
            ArrayList<TimekeepingEvent> events = session.getTimekeepingEvents();

            for (TimekeepingEvent e : events) {
                // Events are checked in the order the session returns them. A header is added
                // whenever an event's date differs from the previous header's date.
                if (e.getTimestamp().getYear() != currentYear
                        || e.getTimestamp().getMonthOfYear() != currentMonth
                        || e.getTimestamp().getDayOfMonth() != currentDay) {
                    addDateHeader(e.getTimestamp());
                }

                TableRow row = new TableRow(context);

                // Weight 1 on both the label and the value splits the row evenly between them.
                TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);

                TextView label = new TextViewRobotoLight(context);
                TextView value = new TextViewRobotoLight(context);

                label.setLayoutParams(params);
                value.setLayoutParams(params);

                Resources r = context.getResources();
                // Only the label gets the scaled medium text size; the value keeps the default
                // size.
                float pxScale = context.getResources().getDisplayMetrics().density;
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, r.getDimension(R.dimen.medium_text_size) / pxScale);

                label.setTextColor(Color.DKGRAY);
                value.setTextColor(Color.DKGRAY);

                value.setGravity(Gravity.RIGHT);

                row.addView(label);
                row.addView(value);

                String eventLabel = null;
                // Looked up for every event, but only used for status ids 1, 2 and 3.
                TimekeepingStatusDefinition statusDef = timekeepingModuleDefinition.findStatusDefinitionByStatusId(e
                        .getStatusId());


                // Other status ids leave the label empty
                switch (e.getStatusId()) {
                    case 2:
                        eventLabel = e.isStart()
                                ? statusDef.getStartLabel(context)
                                : statusDef.getEndLabel(context);

                        break;

                    case 3:
                        eventLabel = e.isStart()
                                ? statusDef.getStartLabel(context)
                                : statusDef.getEndLabel(context);

                       break;

                    case 1:
                        // Clock in/out events show the total and can open their form preview
                        if (e.isStart()) {
                            // Only a start event sets the total, using that event's own duration.
                            // If several start events appear, the last one drawn wins.
                            total.setText(getTotalString(e.getDuration()));
                            eventLabel = statusDef.getStartLabel(context);
                        }
                        else {
                            eventLabel = statusDef.getEndLabel(context);
                        }

                        // The tag holds the event so the click handler can read it back from the
                        // view.
                        row.setClickable(true);
                        row.setTag(e);

                        ImageView arrowImageView = new ImageView(context);
                        arrowImageView.setImageResource(R.drawable.arrow_time);

                        TableRow.LayoutParams imageViewParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        imageViewParams.gravity = Gravity.CENTER;
                        // This margin is a raw 20 pixels, not converted from dp.
                        imageViewParams.leftMargin = 20;

                        // Without a form preview, the row is still clickable but gets no arrow and
                        // no click listener.
                        if (e.getHasFormPreview()) {
                            row.addView(arrowImageView, imageViewParams);
                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TimekeepingEvent event = (TimekeepingEvent) view.getTag();

                                    if (event != null) {
                                        Intent i = new Intent(context, FormPreviewActivity.class);
                                        // The title is the clock-in or clock-out string followed
                                        // by the event's short time; the id extra is the event id.
                                        i.putExtra("name",
                                                (event.isStart() ? getResources().getString(R.string.clock_in)
                                                        : getResources().getString(R.string.clock_out))
                                                        + " : "
                                                        + timeFormat.print(event.getTimestamp()));
                                        i.putExtra("id", event.getId());
                                        i.putExtra("timekeeping_form", true);
                                        startActivity(i);
                                    }
                                }
                            });
                        }
                        break;
                }

                // A null label, which comes from any status id other than 1, 2 or 3, leaves the
                // label blank.
                label.setText(eventLabel);
                value.setText(timeFormat.print(e.getTimestamp()));

                eventList.addView(row);
            }

            return true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_timekeeping_submission, container, false);

        Bundle extras = getArguments();

        // context comes from onAttach, so this assumes the fragment is already attached.
        res = context.getResources();

        // The title is only changed when the host is a TimekeepingActivity.
        if (context instanceof TimekeepingActivity) {
            Utilities.setTitle((AppCompatActivity) getActivity(), res.getString(R.string.submissions));
        }

        total = (TextViewRobotoLight) v.findViewById(R.id.timekeeping_submission_total);
        eventList = (LinearLayout) v.findViewById(R.id.timekeeping_submission_event_list);
        // Zero matches no real day, so the first event always gets a date header.
        currentYear = 0;
        currentMonth = 0;
        currentDay = 0;
        timeFormat = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(requireContext());
        dateFormat = DateTimeFormatHelper.INSTANCE.getFullDateFormatter(requireContext());

        // Build list from bundle
        if (extras != null) {
            long sessionId = extras.getLong(SESSION_ID);
            long companyModuleId = extras.getLong(COMPANY_MODULE_ID);
            String moduleVersion = extras.getString(MODULE_VERSION);

            // Must be loaded before addEvents, which reads status definitions from it.
            timekeepingModuleDefinition = DataAccess.getInstance().getModuleTimekeeingDefinition(companyModuleId, moduleVersion);


            // Popping the back stack removes this fragment, but this call still returns the
            // inflated view. If there are no arguments, the list simply stays empty and no message
            // is shown.
            if(!addEvents(sessionId)){
                Utilities.showMessage(context,getString(R.string.no_history_item));
                getFragmentManager().popBackStack();
            }
        }

        return v;
    }
}
