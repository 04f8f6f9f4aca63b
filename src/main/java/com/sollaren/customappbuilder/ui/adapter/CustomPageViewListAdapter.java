/*
 * Lists form pages by caption, highlighting one selected position and tinting hidden pages. The
 * caller's list is held as given, not copied, and updateList adds or removes pages in it,
 * re-sorting by page number on insertion and moving selectedPosition so the same page stays
 * selected. setSelectedPage maps a page number to a position, and getView reads selectedPosition
 * and each page's visibility to pick the row background.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaren.customappbuilder.ui.view.PageView;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomPageViewListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<PageView> items;
	/**
	 * Index into items; it starts at 0, so the first row is highlighted before any page is
	 * selected.
	 */
	private int selectedPosition;

	public CustomPageViewListAdapter(Context context, ArrayList<PageView> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Returns the page number of the last item, or 0 when the list is empty.
	 */
	public int getLastPageNumber() {
		if (items.size() > 0) {
			int index = items.size() - 1;
			return items.get(index).getPageNumber();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View item;

		// handle possible view recycling
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			item = inflater.inflate(R.layout.list_row_form_toc, null);
			holder.text = (TextView) item.findViewById(R.id.list_row_text);

			// associate the holder with the view for later lookup
			item.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			item = convertView;
		}

		PageView pageView = (PageView) getItem(position);

		if (pageView != null) {
			holder.text.setText(pageView.getPage().getCaption());
		}

		// Selection takes precedence over hidden; resource 0 clears a color left on a recycled
		// row.
		if (position == selectedPosition) {
			holder.text.setBackgroundResource(R.color.toc_selected);
		} else if (pageView.getVisibility() == View.GONE) {
			holder.text.setBackgroundResource(R.color.toc_hidden);
		} else {
			holder.text.setBackgroundResource(0);
		}

		return item;
	}

	public void setSelectedPage(int pageNum) {
		// If several pages share the number, the last match wins; a number not found leaves the
		// selection unchanged.
		for (int index = 0, len = items.size(); index < len; ++index) {
			if (items.get(index).getPageNumber() == pageNum) {
				selectedPosition = index;
			}
		}

		notifyDataSetChanged();
	}

	public void updateList(PageView page, boolean show) {
		boolean dataChanged = false;
		// The selected page is captured before the list shifts so its new index can be found
		// afterwards.
		PageView selectedPage = selectedPosition < items.size() ? items.get(selectedPosition) : null;
		if (!show) {
			dataChanged = items.remove(page);
		} else if (!items.contains(page)) {
			items.add(page);
			// Keeps items in ascending page-number order after each insertion.
			Collections.sort(items, new Comparator<Object>() {
				@Override
				public int compare(Object pageView1, Object pageView2) {
					int pageViewNumber1 = ((PageView) pageView1).getPageNumber();
					int pageViewNumber2 = ((PageView) pageView2).getPageNumber();

					if (pageViewNumber1 < pageViewNumber2) {
						return -1;
					} else if (pageViewNumber1 == pageViewNumber2) {
						return 0;
					} else {
						return 1;
					}
				}
			});
			dataChanged = true;
		}

		if (dataChanged) {
			// Inserting a page before the selected one at index 2 moves the selection to 3; if the
			// selected page was removed, indexOf returns -1 and selectedPosition keeps its old
			// index.
			int newSelected = selectedPage != null ? items.indexOf(selectedPage) : -1;
			if (newSelected >= 0) {
				selectedPosition = newSelected;
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * The holder to group our views per row. This approach is more efficient than the {@code findViewById()} call.
	 */
	private static class ViewHolder {

		private TextView text;

	}

}
