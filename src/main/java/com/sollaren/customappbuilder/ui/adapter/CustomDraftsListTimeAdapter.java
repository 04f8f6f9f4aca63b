package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.federal.R;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * Tablet list of the drafts saved on one date: timesCollection.get(index) is shown, one row per
 * draft with its save time and a delete icon.
 */
public class CustomDraftsListTimeAdapter extends BaseAdapter {

    private Context context;
    private CustomDraftsListInterface listener;
    private ArrayList<ArrayList<SavedFormDataItem>> timesCollection;
    private DateTimeFormatter timeFormatter;
    private int index;

    public CustomDraftsListTimeAdapter(Context context, CustomDraftsListInterface listener, ArrayList<ArrayList<SavedFormDataItem>> timesCollection) {
        this.context = context;
        this.listener = listener;
        // Held by reference: the caller removes deleted drafts, and emptied dates, from it.
        this.timesCollection = timesCollection;
        this.timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
    }

    @Override
    public int getCount() {
        // The date shown may have been removed with its last draft.
        return index < timesCollection.size() ? timesCollection.get(index).size() : 0;
    }

    public long getFormId(int position) {
        return ((SavedFormDataItem) getItem(position)).getFormId();
    }

    public int getIndex() {
        return index;
    }

    @Override
    public Object getItem(int position) {
        return timesCollection.get(index).get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_row_draft, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.list_row_draft_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.list_row_draft_icon);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.deleteItem((Integer) v.getTag());
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position is within the shown date, which is what the listener expects.
        holder.icon.setTag(position);
        SavedFormDataItem item = (SavedFormDataItem) getItem(position);
        holder.text.setText(timeFormatter.print(new DateTime(item.getTimestamp())));

        return convertView;
    }

    /**
     * Shows the drafts of the date at dateIndex.
     */
    public void setItems(int dateIndex) {
        this.index = dateIndex;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView text;
        private ImageView icon;
    }
}
