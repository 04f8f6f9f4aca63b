package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.federal.R;

import java.util.ArrayList;

/**
 * Tablet list of the dates that have drafts; the selected date is highlighted.
 */
public class CustomDraftsListDateAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> dates;
    private int selectedPosition;
    private int selectedColor;

    public CustomDraftsListDateAdapter(Context context, int selectedPosition, ArrayList<String> dates) {
        this.context = context;
        this.selectedPosition = selectedPosition;
        // Held by reference: the caller removes a date when its last draft is deleted.
        this.dates = dates;
        this.selectedColor = context.getResources().getColor(R.color.list_row_selected_color);
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_row, parent, false);
            text = (TextView) convertView.findViewById(R.id.list_row_text);
            convertView.setTag(text);
        } else {
            text = (TextView) convertView.getTag();
        }

        text.setText(dates.get(position));
        // Both branches set the background, so a recycled row does not keep the highlight.
        convertView.setBackgroundColor(position == selectedPosition ? selectedColor : Color.TRANSPARENT);

        return convertView;
    }

    /**
     * The view may be null (a replayed click), so the highlight is applied through a refresh.
     */
    public void setSelectedItem(View view, int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }
}
