/*
 * Shows a module's submission history as an expandable list whose groups are localized transport
 * statuses and whose children are the submissions. groupItems queries the data source and regroups
 * the results. It runs when the view is built and again on each updateItems call, which hands the
 * new map to the existing adapter. Clicks and long clicks on a child are passed to the host
 * activity, which must implement SubmissionHistoryActivityInterface, with a flag saying which
 * gesture was used.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomSubmissionHistoryListAdapter;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SubmissionHistoryListFragment extends BaseFragment {
    private static final String MODULE_TYPE = "module_type";
    public static final String SUBMISSION_HISTORY_LIST_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment";
    private Activity context;
    private ExpandableListView lv;
	private CustomSubmissionHistoryListAdapter adapter;
    private IDataAccess da;
	private SubmissionHistoryActivityInterface listener;
    private Resources res;    
    /**
     * Stays null when the fragment was made with the no-argument newInstance, and becomes "" when
     * arguments exist without this key; both count as not a resolver.
     */
    private String moduleType = null;
    
    //Data Access Methods
    private Map<String, List<SubmissionHistoryItem>> groupItems() {
        // Needs da and res from onCreate, and moduleType from onCreateView, before it is called;
        // an empty result gives an empty map and so an empty list.
        List<SubmissionHistoryItem> items = da.getSubmissionHistoryList(moduleType);
        // LinkedHashMap keeps groups in the order their status first appears, and items keep
        // source order within a group: statuses A, B, A give A with items 1 and 3, then B with
        // item 2.
        LinkedHashMap<String, List<SubmissionHistoryItem>> groupMap = new LinkedHashMap<>();

        for(SubmissionHistoryItem item: items) {
            // Grouping uses the localized label, so two raw statuses that map to the same label
            // end up in one group.
            String statusLocalized = localizeTransportStatus(res, item.getStatus());
            if(groupMap.containsKey(statusLocalized)) {
                groupMap.get(statusLocalized).add(item);
            } else {
                List<SubmissionHistoryItem> groupItems = new ArrayList<>();
                groupItems.add(item);
                groupMap.put(statusLocalized, groupItems);
            }
        }

        return groupMap;
    }

    public static SubmissionHistoryListFragment newInstance() {
        return new SubmissionHistoryListFragment();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
        // The cast fails at attach time if the host activity does not implement the interface.
        listener = (SubmissionHistoryActivityInterface) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

        da = DataAccess.getInstance();
        res = getResources();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_submission_history_list, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The "" default covers arguments that lack the key.
            moduleType = arguments.getString(MODULE_TYPE, "");
        }

        // The adapter receives this flag; it is true only when a non-empty module type was passed
        // to newInstance(String).
        boolean isResolver = !TextUtils.isEmpty(moduleType);
        Map<String, List<SubmissionHistoryItem>> itemMap = groupItems();

		lv = (ExpandableListView) rootView.findViewById(R.id.listview_submission_history);
        adapter = new CustomSubmissionHistoryListAdapter(getActivity(), itemMap, isResolver);
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l)
            {
                // Group and child indices come straight from the listener, so the adapter's map
                // must still match the displayed list.
                SubmissionHistoryItem selectedItem = (SubmissionHistoryItem) adapter.getChild(i, i1);
                listener.onSubmissionSelected(selectedItem, false);
                // Returning true consumes the click, so the list does no default handling for it.
                return true;
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int pos, long id) {
                // The id is read as a packed position; type 1 is the child type, so group rows
                // fall through.
                int childPosition = ExpandableListView.getPackedPositionType(id);
                if(childPosition == 1) {
                    int childPos = ExpandableListView.getPackedPositionChild(id);
                    int groupPos = ExpandableListView.getPackedPositionGroup(id);
                    SubmissionHistoryItem selectedItem = (SubmissionHistoryItem) adapter.getChild(groupPos, childPos);
                    listener.onSubmissionSelected(selectedItem, true);
                    return true;
                }
                // Long presses on group headers return false so they are not consumed.
                return false;
            }
        });

		lv.setAdapter(adapter);
        // A null indicator hides the default expand and collapse arrow on group rows.
        lv.setGroupIndicator(null);
		return rootView;
	}

	public void updateItems() {
		// Before onCreateView has built the adapter, this does nothing, so an early call is safe
		// to make but refreshes nothing.
		if (adapter != null) {
            Map<String, List<SubmissionHistoryItem>> itemMap = groupItems();
			adapter.updateMap(itemMap);			
		}
	}

    //Creates new Instance of this fragment
    public static SubmissionHistoryListFragment newInstance(String moduleType) {
        SubmissionHistoryListFragment fragment = new SubmissionHistoryListFragment();

        Bundle bundle = new Bundle();

        // Stored under MODULE_TYPE so onCreateView can read it back as moduleType.
        bundle.putString(MODULE_TYPE, moduleType);

        fragment.setArguments(bundle);

        return fragment;
    }
}
