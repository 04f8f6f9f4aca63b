/*
 * Shows each list item as its toString text in a single-row ListView and highlights at most one
 * row. The adapter holds the selected position: setSelectedIndex stores it and asks the list to
 * redraw, and getView compares each position with it to pick the row background. Each row is
 * inflated once and then reused through a holder kept in the view's tag.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.federal.R;

import java.util.List;

/**
 * Custom Simple List View Adapter
 */
public class CustomSimpleListAdapter<T> extends BaseAdapter {

	// Variables
	private Context context;
	private List<T> items;
	/**
	 * Position of the highlighted row. -1 means no row is highlighted, and any value that matches
	 * no position leaves every row plain as well.
	 */
	private int selectedIndex;
	private int selectedColor;

	public CustomSimpleListAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
		selectedIndex = -1;
		// The highlight color is read once, when the adapter is built.
		selectedColor = context.getResources().getColor(R.color.icon_blue);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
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

		// Unselected
		if (selectedIndex == -1 || position != selectedIndex) {
			// The background is set on both branches on every call, so a reused row never keeps
			// the highlight from an earlier position.
			holder.text.setBackgroundColor(Color.TRANSPARENT);
		}
		// Selected
		else {
			holder.text.setBackgroundColor(selectedColor);
		}

		// Set entry name
		if (null != getItem(position)) {
			holder.text.setText(getItem(position).toString());
		}

		return convertView;
	}

	/**
	 * Set the Selected Event Index
	 * @param index Index in List
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		// Redrawing calls getView again for the visible rows, which moves the highlight to the new
		// index.
		notifyDataSetChanged();
	}

	// Row ViewHolder
	private static class ViewHolder {
		private TextView text;
	}
	
}
