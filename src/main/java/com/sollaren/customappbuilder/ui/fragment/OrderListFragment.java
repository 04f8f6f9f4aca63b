/*
 * Shows the locally stored order jobs in a searchable, sortable list and routes taps on them to
 * the host activity through OrderActivityListener. Data comes from IDataAccess via updateOrders,
 * which reloads the adapter, resets the search box and refreshes distances. refreshOrders first
 * fetches orders through TransportManager and calls updateOrders on success. Two
 * SwipeRefreshLayouts, one around the list and one used as its empty view, share the same refresh
 * handler, and their spinners are switched on and off together. The host activity must implement
 * OrderActivityListener and, for the info dialog, extend BaseActionBarActivity.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomOrderListAdapter;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.List;

public class OrderListFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    /**
     * Bundle key for the first visible row, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String LIST_VERTICAL_POS = "list_vertical_pos";
    /**
     * Tag passed with the refresh request so that onPause can cancel that same request through
     * TransportManager.
     */
    public static final String  CANCEL_REFRESH    = "cancel_refresh";
    public static final String  ORDERS_LIST_FRAGMENT_TAG=
            "com.sollaren.customappbuilder.ui.fragment.OrdersListFragment";

    private CustomOrderListAdapter adapter;
    private Context context;
    private Dialog dialogInfo;
    private IDataAccess da;
    private OrderActivityListener listener;
    private ListView ordersListView;
    private Resources res;
    private SwipeRefreshLayout swipeLayout;
    private SwipeRefreshLayout emptySwipeLayout;
    /**
     * Current sort, toggled from the options menu and reused on every reload, including the one
     * after a server refresh.
     */
    private SortOrder sortOrder = SortOrder.Ascending;
    private SearchView searchView = null;
    private ImageView infoButton;

    public static OrderListFragment newInstance() {
        return new OrderListFragment();
    }

    /**
     * Wires a swipe layout so that pulling it runs refreshOrders; used for both the list layout
     * and the empty-list layout, so either one can start a refresh.
     */
    private void initSwipeLayout(SwipeRefreshLayout swipeLayout) {
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                refreshOrders();
            }
        });
        swipeLayout.setColorScheme(R.color.android_blue, R.color.android_green, R.color.black_20,
                R.color.android_green);
    }

    private void updateOrdersDistance() {
        Context appContext = context;
        // Distances are only recalculated when a last known location exists; with none, the
        // adapter keeps whatever distances it already has.
        Location lastKnownLocation = LocationMgr.INSTANCE.getLastKnownLocation(appContext);
        if (lastKnownLocation != null) {
            adapter.updateDistance(lastKnownLocation);
        }
    }

    public void updateOrders(SortOrder sort) {
        // adapter is null until onCreateView runs, so a call made before the view exists does
        // nothing.
        if (adapter != null) {
            List<OrderJob> jobList = da.getOrderJobsList(null, false, false, sort);

            // Resets any typed search query whenever the list is reloaded; does nothing before the
            // options menu has created the SearchView.
            clearSearchText();

            adapter.updateList(jobList);
            // The distance update is skipped for an empty list, since there are no rows to update.
            if (jobList.size() > 0) {
                updateOrdersDistance();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // OrderActivityListener.
        listener = (OrderActivityListener) activity;
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        // context is set in onAttach, which the fragment lifecycle runs before onCreate, so it is
        // non-null here.
        res = context.getResources();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_order_list, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.list_orders_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(res.getString(R.string.search));
        EditText edtSearch = (EditText) searchView.findViewById(R.id.search_src_text);
        // Color.parseColor throws IllegalArgumentException if the stored accent color string is
        // not a recognised color.
        edtSearch.setTextColor(Color.parseColor(da.getAccentTextColor()));
        MenuItem item = menu.findItem(R.id.menu_dispatch_sort_order);
        // The title names the order the next tap will switch to, not the current one: while
        // sorting Ascending it reads descending, and the reverse.
        item.setTitle((sortOrder == SortOrder.Descending) ? R.string.ascending
                : R.string.descending);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_order_list, container, false);

        ordersListView = (ListView) rootView.findViewById(R.id.order_list);

        // Restores the first visible row saved in onSaveInstanceState. The scroll is posted so it runs
        // after the current layout pass instead of during inflation.
        if (savedInstanceState != null && savedInstanceState.containsKey(LIST_VERTICAL_POS)) {
            final int listVerticalPos = savedInstanceState.getInt(LIST_VERTICAL_POS);
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    ordersListView.setSelection(listVerticalPos);
                }
            });
        }

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        initSwipeLayout(swipeLayout);

        // Second layout, shown in place of the list when the adapter is empty, so pull-to-refresh
        // still works with no orders.
        emptySwipeLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container_empty_list);
        initSwipeLayout(emptySwipeLayout);



        adapter = new CustomOrderListAdapter(context);

        ordersListView.setAdapter(adapter);
        // Routing depends on the job's sync status. Removed jobs open normally if they still hold
        // form data, and otherwise go to onRemovedOrderSelected. Read jobs and jobs in any other
        // status are first checked against the current form engine, and on a mismatch only a
        // message is shown. Jobs in any other status are also passed to onUnreadOrderSelected
        // before being opened.
        ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                OrderJob job = (OrderJob) adapter.getItem(position);
                if (job.getSyncStatus() == SyncStatusType.Removed) {
                    if (job.hasFormData()) {
                        listener.onOrderSelected(job.getOrderJobId());
                    } else {
                        listener.onRemovedOrderSelected(job.getOrderJobId());
                    }
                } else if (job.getSyncStatus() == SyncStatusType.Read) {
                    if (OrderActivity.checkOrderEngineVersionsMismatch(job.getOrderJobId())) {
                        // check if form json belongs to current form engine
                        Utilities.showMessage(requireContext(),
                            getResources().getString(R.string.order_form_engine_error));
                        return;
                    }
                    listener.onOrderSelected(job.getOrderJobId());
                } else {
                    if (OrderActivity.checkOrderEngineVersionsMismatch(job.getOrderJobId())) {
                        Utilities.showMessage(requireContext(),
                            getResources().getString(R.string.order_form_engine_error));
                        return;
                    }
                    listener.onUnreadOrderSelected(job.getOrderJobId());
                    if (OrderActivity.checkOrderEngineVersionsMismatch(job.getOrderJobId())) {
                        // check if form json belongs to current form engine
                        Utilities.showMessage(requireContext(),
                            getResources().getString(R.string.order_form_engine_error));
                        return;
                    }
                    listener.onOrderSelected(job.getOrderJobId());
                }
            }
        });

        // Fills the list from local storage straight away, without waiting for a server refresh.
        updateOrders(sortOrder);

        // The empty view is attached in a posted runnable, so it takes effect after the first
        // layout pass.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                ordersListView.setEmptyView(emptySwipeLayout);
            }
        });

        // Info button
        infoButton = (ImageView) rootView.findViewById(R.id.activity_form_options_info_button);
        // Passing true shows the help dialog even if it has been shown before.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog(da, null, true);
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_dispatch_refresh:
                refreshOrders();
                return true;
            case R.id.menu_dispatch_sort_order:
                // Flips between the two orders, retitles the menu item to name the opposite order,
                // and reloads the list in the new order.
                sortOrder =
                        (sortOrder == SortOrder.Descending) ? SortOrder.Ascending : SortOrder.Descending;

                item.setTitle((sortOrder == SortOrder.Descending) ? R.string.ascending
                        : R.string.descending);

                updateOrders(sortOrder);

                return true;
            default:
        }

        // Unhandled items return false so that other handlers can consume them.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both spinners and cancels the refresh request tagged CANCEL_REFRESH when the
        // fragment leaves the foreground.
        swipeLayout.setRefreshing(false);
        emptySwipeLayout.setRefreshing(false);
        TransportManager.getInstance().cancelRequest(CANCEL_REFRESH);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering is delegated to the adapter's Filter on every change; returning false leaves
        // the SearchView's default behaviour in place.
        adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        adapter.getFilter().filter(query);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false shows the help dialog only if it has not already been marked as shown.
        if (isVisible()) showInfoDialog(da, null, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // ordersListView is null if the view was never created, in which case no position is
        // saved.
        if (ordersListView != null) {
            outState.putInt(LIST_VERTICAL_POS, ordersListView.getFirstVisiblePosition());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses the info dialog so it is not left attached to a stopped activity; clearing the
        // field lets a later showInfoDialog create a new one.
        if (dialogInfo != null) {
            if (dialogInfo.isShowing()) dialogInfo.dismiss();
            dialogInfo = null;
        }
    }

    public void refreshOrders() {
        // Both spinners turn on before the request and turn off again in either callback.
        swipeLayout.setRefreshing(true);
        emptySwipeLayout.setRefreshing(true);
        TransportManager.getInstance().getCabApiClient().getOrders(CANCEL_REFRESH,
                new RequestListener() {
                    @Override
                    public void onRequestError(TransportError error) {
                        swipeLayout.setRefreshing(false);
                        emptySwipeLayout.setRefreshing(false);
                        Utilities.showMessage(context.getApplicationContext(), error.toString());
                        // Only unauthorized, forbidden or gone errors are stored as a login error
                        // and reported to the activity; other errors only show their message.
                        if (error.isUnauthroizedOrForbiddenOrGone()) {
                            da.saveLoginError(error);
                            listener.onTransportError();
                        }
                    }

                    @Override
                    public void onRequestProgress(String progressString) { }

                    @Override
                    public void onRequestSuccess(Object obj) {
                        // Success reloads the list from local storage in the current sort order;
                        // the response object itself is not read here.
                        updateOrders(sortOrder);
                        swipeLayout.setRefreshing(false);
                        emptySwipeLayout.setRefreshing(false);
                    }

                }, false);
    }

    private void clearSearchText() {
        if (searchView != null)
            searchView.setQuery("", false);
    }

    /**
     * Shows the dialog inform about activity and its options
     *
     * @param da access to user info
     * @param activity optional activity
     * @param showAnyway to display the popup even when user opt-out it
     */
    public void showInfoDialog(IDataAccess da, Activity activity, boolean showAnyway) {
        // With showAnyway false, the dialog appears only while getOrderListHelpShown is false;
        // setOrderListHelpShown then stops later automatic showings from onResume.
        if (showAnyway || !da.getOrderListHelpShown()) {
            Activity currentActivity = activity;
            if (currentActivity == null) {
                currentActivity = getActivity();
            }
            ((BaseActionBarActivity) currentActivity).getPushReceivedBroadcastReceiver().disablePushReceivedBroadcastProcessing();
            da.setOrderListHelpShown();
            // Kept in dialogInfo so that onStop can dismiss it.
            dialogInfo = new DialogInfo(currentActivity, 3, null, null);
            dialogInfo.show();
        }
    }
}
