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
 * Phone list of saved drafts: one row per draft with its save time and a delete icon. The delete
 * icon only reports the row position to the listener, which confirms and removes the draft.
 */
public class CustomDraftsListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SavedFormDataItem> items;
    private CustomDraftsListInterface listener;
    private DateTimeFormatter dateTimeFormatter;

    public CustomDraftsListAdapter(Context context, ArrayList<SavedFormDataItem> items, CustomDraftsListInterface listener) {
        this.context = context;
        // Held by reference: the caller removes deleted drafts from this list and then refreshes.
        this.items = items;
        this.listener = listener;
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

        // The icon carries the row position, so a recycled row deletes the draft it now shows.
        holder.icon.setTag(position);
        holder.text.setText(dateTimeFormatter.print(new DateTime(items.get(position).getTimestamp())));

        return convertView;
    }

    private static class ViewHolder {
        private TextView text;
        private ImageView icon;
    }
}
