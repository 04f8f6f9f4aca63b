/*
 * Lists submission history items in single-text rows. Each row shows only the item's status
 * timestamp, formatted as a short date and time. Rows are inflated once from the shared list_row
 * layout and reused through a holder stored in the view tag. The list is held by reference and the
 * adapter has no update method, so after the list changes the caller has to call
 * notifyDataSetChanged.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.federal.R;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class CustomSubmissionsListAdapter extends BaseAdapter {

    // Variables
    private Context context;
    private ArrayList<SubmissionHistoryItem> items;
    private DateTimeFormatter dateTimeFormatter;

    public CustomSubmissionsListAdapter(Context context, ArrayList<SubmissionHistoryItem> items) {
        this.context = context;
        this.items = items;
        // The formatter is fetched once per adapter rather than once per row.
        this.dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);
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
        // Positions double as item IDs.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // ListView Row View
        if(convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row, null);
            holder.text = (TextView) convertView.findViewById(R.id.list_row_text);
            convertView.setTag(holder);
        } else {
            holder =(ViewHolder) convertView.getTag();
        }

        SubmissionHistoryItem item = (SubmissionHistoryItem) getItem(position);
        if (null != item) {
            // Rows show the status timestamp, not the creation time. It is wrapped in a Joda
            // DateTime in the default time zone before printing.
            DateTime date = new DateTime(item.getStatusTimestamp());
            holder.text.setText(dateTimeFormatter.print(date));
        }

        return convertView;
    }

    // Row ViewHolder
    private static class ViewHolder {
        private TextView text;
    }
}
