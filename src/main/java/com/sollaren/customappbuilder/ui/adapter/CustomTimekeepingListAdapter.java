/*
 * Shows timekeeping events in rows of four texts: the event's date, its status, a clock-in line
 * with the time, and a total line with the duration as hours and two-digit minutes. The date and
 * the time both come from the same event timestamp, through two formatters loaded once in the
 * constructor. The event list is held by reference. updateEvents swaps it without notifying the
 * list view, so a caller must call notifyDataSetChanged afterwards for the change to appear.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.format.DateTimeFormatter;

public class CustomTimekeepingListAdapter extends BaseAdapter {

    // Variables
    private Context context;
    private ArrayList<TimekeepingEvent> events;
    /**
     * Cached so that each row can read the clock-in and total labels.
     */
    private Resources res;
    private DateTimeFormatter timeFormat;
    private DateTimeFormatter dateFormat;

    public CustomTimekeepingListAdapter(Context context, ArrayList<TimekeepingEvent> events) {
        this.context = context;
        this.events = events;
        this.res = context.getResources();
        this.timeFormat = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
        this.dateFormat = DateTimeFormatHelper.INSTANCE.getFullDateFormatter(context);
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_timekeeping, null);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.timekeeping_list_row);
            holder.date = (TextView) convertView.findViewById(R.id.timekeeping_list_row_date);
            holder.status = (TextView) convertView.findViewById(R.id.timekeeping_list_row_status);
            holder.event = (TextView) convertView.findViewById(R.id.timekeeping_list_row_event);
            holder.total = (TextView) convertView.findViewById(R.id.timekeeping_list_row_total);
            convertView.setTag(holder);
        } else {
            holder =(ViewHolder) convertView.getTag();
        }

        TimekeepingEvent event = (TimekeepingEvent) getItem(position);
        if (null != event) {
            // The date line and the clock-in time print the same timestamp, once with the full
            // date format and once with the short time format.
            holder.date.setText(dateFormat.print(event.getTimestamp()));
            holder.status.setText(event.getStatus());

            StringBuilder sb = new StringBuilder();
            sb.append(res.getString(R.string.clock_in));
            sb.append(" ");
            sb.append(timeFormat.print(event.getTimestamp()));
            holder.event.setText(sb.toString());

            long duration = event.getDuration();
            // Example: 5,400,000 ms gives 1 hour, which leaves 1,800,000 ms, or 30 minutes. Hours
            // are not wrapped, so a 30-hour duration shows 30.
            long hours = TimeUnit.MILLISECONDS.toHours(duration);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hours));

            // Clears the builder so the total line does not begin with the clock-in text.
            sb.delete(0, sb.length());
            sb.append(res.getString(R.string.total));
            sb.append(" ");
            sb.append(hours);
            sb.append(":");
            // Minutes take two digits, so 2 hours 5 minutes reads as the total label followed by
            // "2:05".
            sb.append(String.format(Locale.US, "%02d", minutes));
            holder.total.setText(sb.toString());
        }

        return convertView;
    }

    public void updateEvents(ArrayList<TimekeepingEvent> events) {
        // Only the reference changes. No redraw is requested here.
        this.events = events;
    }

    // Row ViewHolder
    private static class ViewHolder {
        private RelativeLayout layout;
        private TextView date;
        private TextView status;
        private TextView event;
        private TextView total;
    }
}
