/*
 * Shows the stored timekeeping history as a list and reports taps to the hosting activity.
 * onAttach keeps the activity both as the context and as the TimekeepingActivityListener. onCreate
 * fetches the data access singleton and the resources. onCreateView then loads the events through
 * getEvents and binds them to the adapter. A tap passes the chosen event's session id to the
 * listener, and updateList reloads the history into the same adapter.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomTimekeepingListAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;

public class TimekeepingListFragment extends BaseFragment {

    public static final String TIMEKEEPING_LIST_FRAGMENT_TAG = TimekeepingListFragment.class.getName();
    private CustomTimekeepingListAdapter adapter;
    private Activity context;
    private IDataAccess da;
    private ArrayList<TimekeepingEvent> events;
    private TimekeepingActivityListener listener;
    private ListView lv;
    private Resources res;

    /**
     * Needs da and res, so it only works after onCreate has run. Closed sessions have their status
     * passed through localizeTransportStatus with res. Open sessions get an empty status, so they
     * show no status text.
     */
    private ArrayList<TimekeepingEvent> getEvents() {
        ArrayList<TimekeepingEvent> timekeepingEvents = da.getTimekeepingHistory();

        for (TimekeepingEvent e : timekeepingEvents) {
            if (e.isSessionClosed()) {
                e.setStatus(localizeTransportStatus(res, e.getStatus()));
            }
            else {
                e.setStatus("");
            }
        }

        return timekeepingEvents;
    }

    public static TimekeepingListFragment newInstance() {
        return new TimekeepingListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity;
        // The cast throws ClassCastException if the host activity does not implement
        // TimekeepingActivityListener.
        listener = (TimekeepingActivityListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        da = DataAccess.getInstance();
        res = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timekeeping_list, container, false);

        Utilities.setTitle((AppCompatActivity) getActivity(), getResources().getString(R.string.timekeeping));

        events = getEvents();
        adapter = new CustomTimekeepingListAdapter(context, events);

        lv = (ListView) v.findViewById(R.id.listview_timekeeping);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the events field loaded in onCreateView, which is the list
                // handed to the adapter just above.
                TimekeepingEvent e = events.get(i);
                listener.onListItemSelected(e.getSessionId());

            }
        });

        return v;
    }

    /**
     * Reloads the timekeeping history and refreshes the list.
     */
    public void updateList() {
        // Needs onCreateView to have run first, because adapter is only created there.
        adapter.updateEvents(getEvents());
        adapter.notifyDataSetChanged();
    }
}
