/*
 * Lists saved form drafts for one module and lets the user open or delete them. On phones it is a
 * flat list backed by items. On tablets the drafts are grouped by their short-date string into two
 * parallel lists, dates and timesCollection, and tapping a date shows that group in the time list.
 * A delete asks for confirmation, passing the row position through the dialog, and then
 * actually_delete updates storage, the lists and the adapters. When the last draft is gone, the
 * activity is told through onEmptyDraftList.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListDateAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomDraftsListTimeAdapter;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;

public class FormDraftsFragment extends BaseFragment implements CustomDraftsListInterface, ConfirmDialogFragment.Listener {
    public static final int DIALOG_ID_FORM_DRAFT_DELETE = 1;
    public static final String FORM_DRAFTS_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.FormDraftsFragment";

    /**
     * Holds every draft. On tablets the same objects are also referenced from the groups, so both
     * must be updated together.
     */
    private ArrayList<SavedFormDataItem> items;
    /**
     * dates.get(i) labels the group timesCollection.get(i); the two lists must always stay the
     * same length and order.
     */
    private ArrayList<String> dates;
    private ArrayList<ArrayList<SavedFormDataItem>> timesCollection;
    private IDataAccess da;
    private Activity context;
    private FormOptionsActivityListener formOptionsActivityInterface;
    private CustomDraftsListAdapter adapter;
    private CustomDraftsListTimeAdapter timeAdapter;
    private CustomDraftsListDateAdapter dateAdapter;
    private boolean tablet;
    /**
     * Index of the date group shown on a tablet; it is saved across recreation and replayed in
     * onStart.
     */
    private int selectedPosition;
    private ListView dateList;

    public static FormDraftsFragment newInstance(long companyModuleId) {
        FormDraftsFragment fragment = new FormDraftsFragment();

        Bundle args = new Bundle();
        args.putLong("companyModuleId", companyModuleId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * On a tablet, position indexes the currently shown date group, not items. Example: dates [A,
     * B], and the only draft under B is deleted. Index 1 is removed from both lists,
     * selectedPosition becomes min(1, 0) = 0, and a replayed click shows A's drafts.
     */
    public void actually_delete(int position) {
        if(tablet) {
            int dateListIndex = timeAdapter.getIndex();
            ArrayList<SavedFormDataItem> timeList = timesCollection.get(dateListIndex);
            SavedFormDataItem item = timeList.get(position);
            // The draft is removed from storage before it is removed from the in-memory lists.
            da.deleteSavedFormData(context, item.getFormId(), true);
            timeList.remove(position);
            // This is remove(Object), so it removes the first entry equal to item instead of an
            // index.
            items.remove(item);
            timeAdapter.notifyDataSetChanged();
            if(timeList.size() == 0) {
                dates.remove(dateListIndex);
                timesCollection.remove(dateListIndex);
                dateAdapter.notifyDataSetChanged();
                if(!dates.isEmpty()) {
                    selectedPosition = Math.min(dateListIndex, dates.size() - 1);
                    // The simulated click passes a null view, so the date listener calls
                    // setSelectedItem with null.
                    dateList.performItemClick(null, selectedPosition, 0);
                }
            }
        }
        else {
            SavedFormDataItem item = items.get(position);
            da.deleteSavedFormData(context, item.getFormId(), true);
            items.remove(position);
            adapter.notifyDataSetChanged();
        }
        // Checked in both layouts once the draft has been removed from items.
        if (items.size() == 0) {
            formOptionsActivityInterface.onEmptyDraftList();
        }
    }

    @Override
    public void deleteItem(int position) {
        // The row position is the dialog's payload and comes back as object in dialogPositive.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(DIALOG_ID_FORM_DRAFT_DELETE,
                R.string.form_draft_delete_dialog, R.string.delete, R.string.keep, position);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
    }

    @Override
    public void dialogNegative(int id, Object object) {
    }

    @Override
    public void dialogPositive(int id, Object object) {
        if (id == DIALOG_ID_FORM_DRAFT_DELETE) {
            // Unboxes the Integer payload put there by deleteItem.
            actually_delete((int)object);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        formOptionsActivityInterface = (FormOptionsActivityListener) activity;
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not created again on configuration changes, so the saved value
        // read below matters only when the fragment is rebuilt from scratch.
        setRetainInstance(true);
        if (savedInstanceState != null)
            selectedPosition = savedInstanceState.getInt("selectedPosition");
        else
            selectedPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_drafts, container, false);
        da = DataAccess.getInstance();
        Bundle args = getArguments();
        // Falls back to 0 if the argument is missing.
        long companyModuleId = args.getLong("companyModuleId", 0);
        tablet = Utilities.isTablet();
        // The raw cast requires the returned list to be an ArrayList at runtime; otherwise it
        // throws ClassCastException.
        items = (ArrayList)da.getSavedFormDataList(companyModuleId, false);
        if(tablet) {
            DateTimeFormatter dayFormat = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(requireContext());
            SavedFormDataItem item;
            dates = new ArrayList<>();
            timesCollection = new ArrayList<>();
            // Groups keep the order in which their dates first appear. Example: drafts dated D1,
            // D2, D1 give dates [D1, D2] and timesCollection [[first, third], [second]].
            for(int i = 0; i < items.size(); i++) {
                item = items.get(i);
                String date = dayFormat.print(new LocalDate(item.getTimestamp()));
                if(!dates.contains(date)) {
                    dates.add(date);
                    timesCollection.add(new ArrayList<>());
                }
                int index = dates.indexOf(date);
                ArrayList<SavedFormDataItem> times = timesCollection.get(index);
                times.add(item);
            }
            ListView timeList = (ListView)view.findViewById(R.id.form_drafts_listview_time);
            timeAdapter = new CustomDraftsListTimeAdapter(context, this, timesCollection);
            timeList.setAdapter(timeAdapter);
            timeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parents, View view, int position, long id) {
                    formOptionsActivityInterface.onDraftSelected(timeAdapter.getFormId(position));
                }
            });
            dateList = (ListView)view.findViewById(R.id.form_drafts_listview_date);
            // selectedPosition lets the date adapter highlight the restored selection.
            dateAdapter = new CustomDraftsListDateAdapter(context, selectedPosition, dates);
            dateList.setAdapter(dateAdapter);
            dateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parents, View view, int position, long id) {
                    // This updates the selection that actually_delete relies on and that
                    // onSaveInstanceState stores.
                    selectedPosition = position;
                    timeAdapter.setItems(selectedPosition);
                    dateAdapter.setSelectedItem(view, selectedPosition);
                }
            });
        }
        else {
            ListView listView = (ListView)view.findViewById(R.id.form_drafts_listview);
            adapter = new CustomDraftsListAdapter(context, items, this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parents, View view, int position, long id) {
                    // On phones a row position maps directly to items.
                    SavedFormDataItem formItem = items.get(position);
                    formOptionsActivityInterface.onDraftSelected(formItem.getFormId());
                }
            });
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedPosition", selectedPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(tablet) {
            if(dateList != null)
                dateList.performItemClick(null, selectedPosition, 0);
        }
    }

}
