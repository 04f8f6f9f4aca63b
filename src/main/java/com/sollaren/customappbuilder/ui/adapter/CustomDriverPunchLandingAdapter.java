/*
 * Backs a list with a replaceable list of submission history items. Each row shows the item's
 * creation time, printed by the full-date, short-time formatter, and a status label mapped from
 * the raw status string. The list starts empty and is swapped as a whole by updateItems, which
 * refreshes the view. Rows are recycled through a ViewHolder stored in the row's tag.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormatter;

/**
 * Submission history of a module on its landing screen: when each submission was made and its
 * transport status.
 */
public class CustomDriverPunchLandingAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts empty, so getCount is 0 until the first updateItems.
     */
    private List<SubmissionHistoryItem> items = new ArrayList<>();
    private DateTimeFormatter dateTimeFormatter;

    public CustomDriverPunchLandingAdapter(Context context) {
        this.context = context;
        this.dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getFullDateShortTimeFormatter(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item across updateItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row gets its views looked up once and kept in the holder; a recycled row only has
        // its text rebound.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_row_driver_punch, parent, false);
            holder.timestamp = (TextView) convertView.findViewById(R.id.list_row_driver_punch_timestamp);
            holder.status = (TextView) convertView.findViewById(R.id.list_row_driver_punch_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SubmissionHistoryItem item = items.get(position);
        holder.timestamp.setText(dateTimeFormatter.print(item.getCreatedTimestamp()));
        holder.status.setText(getStatusLabel(item.getStatus()));

        return convertView;
    }

    /**
     * Same labels as the submissions screens: anything not completed, failed or OK is pending.
     */
    private String getStatusLabel(String status) {
        Resources res = context.getResources();
        // The match is exact and case-sensitive. For example, "completed" or "Sending" both fall
        // to pending. A null status throws NullPointerException in the switch, so each item needs
        // a status.
        switch (status) {
            case "Completed":
                return res.getString(R.string.completed);
            case "Failed":
                return res.getString(R.string.failed);
            case "OK":
                return res.getString(R.string.ok);
            default:
                return res.getString(R.string.pending);
        }
    }

    public void updateItems(List<SubmissionHistoryItem> items) {
        // The list is kept by reference, so later changes the caller makes to it appear on the
        // next refresh.
        this.items = items;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView timestamp;
        private TextView status;
    }
}
