/*
 * Lists a company module's form submissions grouped by their localized transport status, and
 * reports the id of a tapped submission to the hosting activity through onSubmissionSelected. The
 * R.bool.tablet resource chooses the layout. Tablets get three fixed ListViews for pending,
 * completed and failed, each with a title and a count. Other devices get one ExpandableListView
 * with a group for each status that has items. onAttach, onCreate and onCreateView store the
 * activity, data access, module id and root view that updateList reads, so updateList may run only
 * after the view exists, as it does from onViewCreated.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomSubmissionsListAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomSubmissionsListExpandableAdapter;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FormSubmissionsFragment extends BaseFragment {

    public static final String FORM_SUBMISSIONS_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.FormSubmissionsFragment";

    private IDataAccess da;
    private FormOptionsActivityListener listener;
    /**
     * Read from a resource in onCreate, so its value follows the resource qualifiers of the
     * current configuration.
     */
    private boolean tablet;
    private long companyModuleId;
    /**
     * Activity saved in onAttach; onCreate reads the tablet flag through it, so attachment must
     * come first.
     */
    private Activity context;
    private Resources res;
    /**
     * Root view kept from onCreateView so updateList can look up its title, count and list views.
     */
    private View v;

    /**
     * The fragment must be built through this factory, because onCreate reads the module id from
     * getArguments() without a null check.
     */
    public static FormSubmissionsFragment newInstance(long companyModuleId) {
    	FormSubmissionsFragment f = new FormSubmissionsFragment();
        Bundle b = new Bundle();
        b.putLong("companyModuleId", companyModuleId);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (FormOptionsActivityListener) activity;
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        companyModuleId = getArguments().getLong("companyModuleId");
        tablet = context.getResources().getBoolean(R.bool.tablet);
        res = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_form_submissions, container, false);
	    return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        updateList(); 
    }

    /**
     * Rebuilds everything on each call: it fetches the module's history in ascending order,
     * regroups it and creates new adapters. This lets callers invoke it again to refresh.
     */
    public void updateList() {
        List<SubmissionHistoryItem> submissionsList = da.getFormSubmissionHistoryList(companyModuleId, SortOrder.Ascending);

        //only want tablets to display the "sections" for available items.
        if (tablet) {
            ArrayList<String> titles = new ArrayList<String>();
            titles.add(getResources().getString(R.string.pending));
            titles.add(getResources().getString(R.string.completed));
            titles.add(getResources().getString(R.string.failed));

            ArrayList<ArrayList<SubmissionHistoryItem>> submissions = new ArrayList<>();
            ArrayList<SubmissionHistoryItem> submissionTemp;
            submissions.add(new ArrayList<SubmissionHistoryItem>());
            submissions.add(new ArrayList<SubmissionHistoryItem>());
            submissions.add(new ArrayList<SubmissionHistoryItem>());

			for (int i = 0; i< submissionsList.size(); i++) {
                SubmissionHistoryItem current = submissionsList.get(i);
                // Each item goes into the section whose title equals its localized status, so
                // every status must localize to one of the three titles; otherwise indexOf returns
                // -1 and get(-1) throws. Example: statuses pending, failed, pending give section
                // sizes 2, 0 and 1.
                submissionTemp = submissions.get(titles.indexOf(localizeTransportStatus(res, current.getStatus())));
                submissionTemp.add(current);
            }

            TextView listTitle;
            TextView count;
            ListView listView;
            CustomSubmissionsListAdapter myAdapter;

            listTitle = (TextViewRobotoLight) v.findViewById(R.id.form_submissions_pending_title);
            count = (TextViewRobotoLight) v.findViewById(R.id.form_submissions_pending_count);
            listTitle.setText(titles.get(0));
            count.setText(String.valueOf(submissions.get(0).size()));
            listView = (ListView) v.findViewById(R.id.form_submissions_pending_list);
            myAdapter = new CustomSubmissionsListAdapter(context, submissions.get(0));
            // A final copy is needed because the click listener captures it, while myAdapter is
            // reassigned for the next section.
            final CustomSubmissionsListAdapter adapterPending = myAdapter;
            
            listView.setAdapter(myAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SubmissionHistoryItem selectedSubmission = (SubmissionHistoryItem) adapterPending.getItem(position);
                    listener.onSubmissionSelected(selectedSubmission.getId());
                }
            });

            listTitle = (TextViewRobotoLight) v.findViewById(R.id.form_submissions_completed_title);
            count = (TextViewRobotoLight) v.findViewById(R.id.form_submissions_completed_count);
            listTitle.setText(titles.get(1));
            count.setText(String.valueOf(submissions.get(1).size()));
            listView = (ListView) v.findViewById(R.id.form_submissions_completed_list);
            myAdapter = new CustomSubmissionsListAdapter(context, submissions.get(1));
            final CustomSubmissionsListAdapter adapterCompleted = myAdapter;

            listView.setAdapter(myAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SubmissionHistoryItem selectedSubmission = (SubmissionHistoryItem) adapterCompleted.getItem(position);

                    listener.onSubmissionSelected(selectedSubmission.getId());
                }
            });

            listTitle = (TextViewRobotoLight) v.findViewById(R.id.form_submissions_failed_title);
            count = (TextViewRobotoLight) v.findViewById(R.id.form_submissions_failed_count);
            listTitle.setText(titles.get(2));
            count.setText(String.valueOf(submissions.get(2).size()));
            listView = (ListView) v.findViewById(R.id.form_submissions_failed_list);
            myAdapter = new CustomSubmissionsListAdapter(context, submissions.get(2));
            final CustomSubmissionsListAdapter adapterFailed = myAdapter;

            listView.setAdapter(myAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SubmissionHistoryItem selectedSubmission = (SubmissionHistoryItem) adapterFailed.getItem(position);

                    listener.onSubmissionSelected(selectedSubmission.getId());
                }
            });
        } else {
            // A LinkedHashMap keeps groups in the order their status first appears in the
            // ascending list. For items completed, pending, completed the groups are Completed
            // with two items and Pending with one. A status with no items gets no group.
            LinkedHashMap<String, List<SubmissionHistoryItem>> expListItems = new LinkedHashMap<>();

            for (SubmissionHistoryItem current : submissionsList) {
                String label = localizeTransportStatus(res, current.getStatus());

                if (expListItems.containsKey(label)) {
                    expListItems.get(label).add(current);
                } else {
                    List<SubmissionHistoryItem> list = new ArrayList<>();
                    list.add(current);
                    expListItems.put(label, list);
                }
            }

            ExpandableListView expListView = (ExpandableListView) v.findViewById(R.id.form_submissions_listview);

            final CustomSubmissionsListExpandableAdapter expListAdapter = new CustomSubmissionsListExpandableAdapter(getActivity(), expListItems);
            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                    SubmissionHistoryItem submission = (SubmissionHistoryItem) expListAdapter.getChild(groupPosition, childPosition);
                    listener.onSubmissionSelected(submission.getId());
                    // Returning false reports the click as not consumed, which leaves the list's
                    // default child-click handling in place.
                    return false;
                }
            });

            expListView.setAdapter(expListAdapter);
            
            // Passing null removes the default expand and collapse arrow from the group rows.
            expListView.setGroupIndicator(null);
        }
    }
}
