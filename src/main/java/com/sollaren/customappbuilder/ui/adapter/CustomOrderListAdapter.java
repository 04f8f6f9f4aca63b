/*
 * Backs a list of orders whose rows show client, address, time, distance and sync status, with
 * rows grouped under date headers. updateList copies the given orders into both the full list and
 * the shown list and resets the per-position header cache. OrderFilter narrows the shown list by
 * substring match, and publishResults swaps that list in and resets the cache as well. getView
 * binds an order through a cached ViewHolder and works out, once per position, whether a date
 * header is shown. updateDistance rewrites each order's distance text from a new device location,
 * so it acts on whatever updateList last supplied.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomOrderListAdapter extends BaseAdapter implements Filterable {

	// region Fields

	private static final Logger Log = LoggerFactory.getLogger(CustomOrderListAdapter.class);

	/* cell states */
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_SECTIONED_CELL = 1;
	private static final int STATE_REGULAR_CELL = 2;

	private Context context;
	private DateTimeFormatter dateFormatter;
	/**
	 * Rows currently shown; getCount, getItem and getView all index into this list, never into
	 * orders.
	 */
	private List<OrderJob> filteredOrders;
	private OrderFilter orderFilter;
	/**
	 * Full list as last passed to updateList; the filter always searches this list, so a new query
	 * is not limited to the previous result.
	 */
	private List<OrderJob> orders;
	/**
	 * One entry per shown position, holding STATE_UNKNOWN until getView decides; it is rebuilt at
	 * the size of filteredOrders whenever that list is replaced, since cached decisions belong to
	 * positions.
	 */
	private int[] cellStates;
	private String noAddressMessage;
	private Resources res;
	private int syncStatusColorBlue;
	private int syncStatusColorGreen;
	private int syncStatusColorRed;
	private int syncStatusColorTransparent;
	private int textColorDark;
	private int textColorLight;
	private DateTimeFormatter timeFormatter;

	// endregion

	// region Constructors

	public CustomOrderListAdapter(Context context) {
		this.context = context;
		// Formatters and resource colors are resolved once here so getView does no lookups per
		// row.
		this.timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
		this.dateFormatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(context);
		this.res = context.getResources();
		this.orders = new ArrayList<OrderJob>();
		this.filteredOrders = new ArrayList<OrderJob>();
		this.orderFilter = new OrderFilter();
		this.textColorDark = res.getColor(R.color.black_100);
		this.textColorLight = res.getColor(R.color.black_50);
		this.syncStatusColorGreen = res.getColor(R.color.orders_list_row_sync_status_green);
		this.syncStatusColorRed = res.getColor(R.color.orders_list_row_sync_status_red);
		this.syncStatusColorBlue = res.getColor(R.color.orders_list_row_sync_status_blue);
		this.syncStatusColorTransparent = res.getColor(R.color.transparent);
		this.noAddressMessage = res.getString(R.string.no_address);
	}

	// endregion

	// region Overridden Methods

	@Override
	public int getCount() {
		return filteredOrders.size();
	}

	@Override
	public Filter getFilter() {
		return orderFilter;
	}

	@Override
	public Object getItem(int position) {
		return filteredOrders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the order itself, so it stays with the order when filtering changes
		// its position.
		OrderJob order = (OrderJob) getItem(position);
		return order.getOrderJobId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View item;

		// handle possible view recycling
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			item = inflater.inflate(R.layout.list_row_order, null);
			holder.separator = (TextView) item.findViewById(R.id.list_row_orders_separator);
			holder.syncStatusColor = item.findViewById(R.id.list_row_orders_sync_status_color);
			holder.clientName = (TextView) item.findViewById(R.id.list_row_orders_client_name);
			holder.status = (TextView) item.findViewById(R.id.list_row_orders_status);
			holder.streetAddress = (TextView) item.findViewById(R.id.list_row_orders_street_address);
			holder.time = (TextView) item.findViewById(R.id.list_row_orders_time);
			holder.distance = (TextView) item.findViewById(R.id.list_row_orders_distance);
			holder.cityStatePostalCode = (TextView) item.findViewById(R.id.list_row_orders_city_state_postal_code);
			holder.type = (TextView) item.findViewById(R.id.list_row_orders_type);
			holder.distanceUnits = (TextView) item.findViewById(R.id.list_row_orders_distance_units);

			// associate the holder with the view for later lookup
			item.setTag(holder);
		} else {
			// A recycled row already carries the holder set when it was first inflated, so no
			// findViewById calls are repeated.
			holder = (ViewHolder) convertView.getTag();
			item = convertView;
		}

		// lookup the new order by selecting the proper item from the data list
		OrderJob order = (OrderJob) getItem(position);

		// display the order details
		if (order != null) {
			holder.clientName.setText(order.getClient().getName());
			String streetAddress = order.getClient().getStreetAddress();
			if (TextUtils.isEmpty(streetAddress)) {
				streetAddress = noAddressMessage;
			}
			holder.streetAddress.setText(streetAddress);
			// Orders without a start time fall back to the time part of the order date.
			DateTime orderDateTime = order.getStartTime();
			if (orderDateTime == null) {
				holder.time.setText(timeFormatter.print(order.getOrderDate()));
			} else {
				holder.time.setText(timeFormatter.print(orderDateTime));
			}
			holder.distance.setText(order.getDistance());
			holder.cityStatePostalCode.setText(order.getClient().getCityStatePostalCode());
			holder.type.setText(order.getType());
			holder.distanceUnits.setText(order.getDistanceUnits());

			// New, Updated and Removed orders get a colored marker, a fixed status word and dark
			// text; every other status gets no marker color, its own label and light text.
			switch (order.getSyncStatus()) {
			case New:
				holder.syncStatusColor.setBackgroundColor(syncStatusColorGreen);
				holder.status.setText(R.string.dispatched);
				holder.clientName.setTextColor(textColorDark);
				holder.status.setTextColor(textColorDark);
				break;
			case Updated:
				holder.syncStatusColor.setBackgroundColor(syncStatusColorBlue);
				holder.status.setText(R.string.updated);
				holder.clientName.setTextColor(textColorDark);
				holder.status.setTextColor(textColorDark);
				break;
			case Removed:
				holder.syncStatusColor.setBackgroundColor(syncStatusColorRed);
				holder.status.setText(R.string.removed);
				holder.clientName.setTextColor(textColorDark);
				holder.status.setTextColor(textColorDark);
				break;
			default:
				holder.syncStatusColor.setBackgroundColor(syncStatusColorTransparent);
				holder.status.setText(order.getStatusLabel());
				holder.clientName.setTextColor(textColorLight);
				holder.status.setTextColor(textColorLight);
				break;
			}
		}

		// compute the appropriate way to display each cell
		boolean isSectionedCell = false;
		// The header decision is worked out once per position and cached. A header is shown on the
		// first row and wherever the date differs from the previous order's.
		switch (cellStates[position]) {
		case STATE_REGULAR_CELL:
			break;
		case STATE_SECTIONED_CELL:
			isSectionedCell = true;
			break;
		case STATE_UNKNOWN:
		default:
			// Only local dates are compared, so orders at 09:00 and 17:00 on the same day share
			// one header; for dates Mon, Mon, Tue the headers fall at positions 0 and 2.
			if (position == 0 || !filteredOrders.get(position - 1).getOrderDate().toLocalDate().equals(order.getOrderDate().toLocalDate())) {
				isSectionedCell = true;
			}
			// Storing the result keeps it fixed while the list scrolls back and forth.
			cellStates[position] = isSectionedCell ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
			break;
		}

		// show the section header if necessary
		if (isSectionedCell) {
			// The header reads "today" when the order's date matches the current date, and
			// shows the short date otherwise.
			DateTime today = DateTime.now();
			if (today.toLocalDate().equals(order.getOrderDate().toLocalDate())) {
				holder.separator.setText(R.string.today);
			} else {
				holder.separator.setText(dateFormatter.print(order.getOrderDate()));
			}
			holder.separator.setVisibility(View.VISIBLE);
		} else {
			// A recycled row may still show a header from its earlier position, so it must be
			// hidden explicitly.
			holder.separator.setVisibility(View.GONE);
		}

		return item;
	}

	// endregion

	// region Other Methods

	public void updateDistance(Location location) {
		Log.debug("updateDistance(): {}", SanitizedLocationUtility.toString(location));
		// One Location object is reused for every order; only its coordinates are overwritten each
		// time.
		Location orderLocation = new Location("");
		double distance;

		// The distance is only calculated for orders whose latitude and longitude are valid.
		for (OrderJob order : orders) {
			if (order.getClient().isLatLonValid()) {
				orderLocation.setLatitude(order.getClient().getLatitude());
				orderLocation.setLongitude(order.getClient().getLongitude());
				distance = location.distanceTo(orderLocation);

				// A US default locale selects miles: 1609.344 m becomes 5280 ft, then 5280 / 5280
				// = 1.0 mi.
				boolean isUS = Locale.getDefault().getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country());
				Resources res = context.getResources();

				if (isUS) {
					distance = Utilities.metersToFeet(distance) / 5280;
					order.setDistanceUnits(res.getString(R.string.miles));
				} else {
					// Elsewhere the result is kilometers, so 2500 m becomes 2.5.
					distance = distance / 1000;
					order.setDistanceUnits(res.getString(R.string.kilometers));
				}

				// Locale.US keeps a dot as the decimal separator; the value is stored as text,
				// which getView and the filter use as is.
				order.setDistance(String.format(Locale.US, "%.1f", distance));
			}
		}

		notifyDataSetChanged();
	}

	public void updateList(List<OrderJob> orders) {
		// Both lists are copies, so later changes to the caller's list do not reach the adapter,
		// and the shown list starts unfiltered.
		this.orders = new ArrayList<OrderJob>(orders);
		this.filteredOrders = new ArrayList<OrderJob>(orders);
		this.cellStates = (orders == null) ? null : new int[orders.size()];
		notifyDataSetChanged();
	}

	// endregion

	// region Subclasses

	private class OrderFilter extends Filter {

		@Override
		// Invoked in a worker thread to filter the data according to the constraint.
		protected FilterResults performFiltering(CharSequence inConstraint) {
			FilterResults filterResults = new FilterResults();
			// Both the query and the searchable text are lowercased with the same locale, making
			// the match case-insensitive.
			String filterString = inConstraint.toString().toLowerCase(Locale.US);

			// An empty query leaves values null, which publishResults treats as showing the full
			// list.
			if (!TextUtils.isEmpty(filterString)) {
				List<OrderJob> source = orders;
				List<OrderJob> tempRows = new ArrayList<OrderJob>(source.size());

				// Filter for orders containing the search string
				for (OrderJob order : source) {
					// The row's fields are joined into one string, so a query can match any field,
					// or text that spans two neighbouring fields.
					String searchableString = (order.getClient().getName() + order.getStatusLabel() + order.getClient().getStreetAddress()
							+ timeFormatter.print(order.getOrderDate()) + order.getDistance() + order.getClient().getCityStatePostalCode() + order.getType() + order.getDistanceUnits())
							.toLowerCase(Locale.US);

					if (searchableString.contains(filterString)) {
						tempRows.add(order);
					}
				}

				filterResults.values = tempRows;
				filterResults.count = tempRows.size();
			}

			return filterResults;
		}

		@Override
		// Invoked in the UI thread to publish the filtering results in the user interface.
		protected void publishResults(CharSequence inConstraint, FilterResults inResults) {
			if (inResults.values != null) {
				filteredOrders = (ArrayList<OrderJob>) inResults.values;
			} else {
				filteredOrders = orders;
			}
			// Positions now refer to different orders, so every header decision must be made
			// again.
			cellStates = new int[filteredOrders.size()];
			notifyDataSetChanged();
		}

	}

	/**
	 * The holder to group our views per row. This approach is more efficient than the {@code findViewById()} call.
	 */
	private class ViewHolder {

		private TextView cityStatePostalCode;
		private TextView clientName;
		private TextView distance;
		private TextView distanceUnits;
		private TextView separator;
		private TextView status;
		private TextView streetAddress;
		private View syncStatusColor;
		private TextView time;
		private TextView type;

	}

	// endregion
}
