/*
 * Lists the saved instances of one repeatable or table section field, and lets the user open, add
 * and delete them. newInstance packs the header id, page index, field index and read-only flag
 * into the arguments. onCreate reads them back, finds the section field on the target
 * FormPagerFragment's form, builds the adapter and loads the rows, so the target fragment has to
 * be set before onCreate runs. onCreateView binds that adapter to the list and sends item clicks
 * and add clicks to the target fragment. A delete is confirmed through a dialog, and its positive
 * answer comes back to dialogPositive, which deletes the item, clears the pager's cache for the
 * field and reloads the list.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.ui.view.FormFieldDataFormatter;
import com.sollaren.federal.R;

/**
 * Lists the saved items of a repeatable or table section field of the form shown by the target
 * FormPagerFragment. Items open, are added and are deleted here; opening and adding go through the
 * target fragment, which shows the section form.
 */
public class SectionItemsListFragment extends BaseFragment implements ConfirmDialogFragment.Listener, AlertDialogFragment.Listener {
    /**
     * Argument keys: newInstance writes them and onCreate reads them back, so both sides must use
     * the same constants.
     */
    private static final String FORM_HEADER_ID = "form_header_id";
    private static final String PAGE_INDEX = "page_index";
    private static final String FIELD_INDEX = "field_index";
    private static final String READ_ONLY = "read_only";

    /**
     * Tells dialogPositive which dialog answered; only the delete confirmation triggers work, and
     * the max-items alert needs no follow-up.
     */
    private static final int DIALOG_ID_DELETE_ITEM = 1;
    private static final int DIALOG_ID_MAX_ITEMS = 2;
    /**
     * Values of at most this many section fields are read for each row.
     */
    private static final int ROW_FIELD_COUNT = 3;

    private IDataAccess da;
    private long formHeaderId;
    private int pageIndex;
    private int fieldIndex;
    private boolean readOnly;
    /**
     * Cast once in onCreate; opening, adding, the instance-limit check and cache clearing all go
     * through it.
     */
    private FormPagerFragment formPagerFragment;
    private FormField sectionFormField;
    /**
     * Comma-separated indices of up to ROW_FIELD_COUNT section fields, built once in onCreate and
     * passed on each reload.
     */
    private String rowFieldIndices;
    /**
     * Created in onCreate rather than onCreateView, so it survives view destruction and
     * refreshList can run while no view exists.
     */
    private ArrayAdapter<FormData> adapter;

    /**
     * The caller must still set a FormPagerFragment as target fragment, because onCreate casts
     * getTargetFragment() and reads its form.
     */
    public static SectionItemsListFragment newInstance(long formHeaderId, int pageIndex, int fieldIndex, boolean readOnly) {
        SectionItemsListFragment fragment = new SectionItemsListFragment();

        Bundle args = new Bundle();
        args.putLong(FORM_HEADER_ID, formHeaderId);
        args.putInt(PAGE_INDEX, pageIndex);
        args.putInt(FIELD_INDEX, fieldIndex);
        args.putBoolean(READ_ONLY, readOnly);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Joins the formatted values of an item's visible, non-empty fields. Section item values are
     * stored on page 1 under the section field's index.
     */
    private String getRowText(FormData item) {
        FormFieldDataFormatter formatter = FormFieldDataFormatter.getInstance(getActivity());
        StringBuilder sb = new StringBuilder();
        for (FormField field : sectionFormField.getSection().getFields()) {
            FormFieldData value = item.findFieldValue(1, field.getIndex());
            if (value != null && !value.isHidden() && !value.isEmpty()) {
                // The separator only goes between appended values: an item with visible values
                // "Smith" and "42" gives "Smith, 42", and an item with none gives an empty row.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(formatter.getFormattedValue(field, value, null, false));
            }
        }
        return sb.toString();
    }

    /**
     * Reloads the items. Also called while this fragment waits on the back stack; the adapter
     * outlives its views.
     */
    public void refreshList() {
        // The old rows are cleared first so a reload never duplicates them; addAll then notifies
        // the attached list, if there is one.
        adapter.clear();
        adapter.addAll(da.getSectionFormItems(formHeaderId, pageIndex, fieldIndex, rowFieldIndices));
    }

    @Override
    public void dialogDismissed(int dialogId, long tag1, long tag2) {
    }

    @Override
    public void dialogNegative(int dialogId, Object tag) {
    }

    @Override
    public void dialogPositive(int dialogId, Object tag) {
        // Only the delete confirmation has work to do; answers from any other dialog id are
        // ignored.
        if (dialogId == DIALOG_ID_DELETE_ITEM) {
            // The tag is the list position; instance numbers start at 1.
            da.deleteSectionFormItem(formHeaderId, pageIndex, fieldIndex, (Integer) tag + 1);
            // The pager's cached values for this field are dropped so its later reads reflect the
            // deletion.
            formPagerFragment.clearSectionFormFieldAggValuesCache(pageIndex, fieldIndex);
            // Positions are read again from storage, because the list positions used as tags must
            // match the stored instances.
            refreshList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        formHeaderId = args.getLong(FORM_HEADER_ID);
        pageIndex = args.getInt(PAGE_INDEX);
        fieldIndex = args.getInt(FIELD_INDEX);
        readOnly = args.getBoolean(READ_ONLY);

        da = DataAccess.getInstance();
        // Throws if the target fragment is missing or is not a FormPagerFragment.
        formPagerFragment = (FormPagerFragment) getTargetFragment();
        sectionFormField = formPagerFragment.getForm().findFormField(pageIndex, fieldIndex);
        rowFieldIndices = sectionFormField.getSectionFieldIndiciesCsv(ROW_FIELD_COUNT);

        adapter = new ArrayAdapter<FormData>(getActivity(), R.layout.list_row_section_items) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, so every view it holds has to be set again below.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_row_section_items, parent, false);

                ((TextView) row.findViewById(R.id.list_row_text)).setText(getRowText(getItem(position)));

                View delete = row.findViewById(R.id.list_row_section_items_delete);
                delete.setVisibility(readOnly ? View.GONE : View.VISIBLE);
                // The listener is set again on every bind, because a recycled row would otherwise
                // keep a listener that captured an older position.
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The zero-based position travels as the dialog tag and comes back to
                        // dialogPositive as an Integer.
                        showConfirmDialog(DIALOG_ID_DELETE_ITEM, R.string.section_item_delete_confirm, R.string.delete, R.string.keep, position);
                    }
                });

                return row;
            }
        };
        // Loading here fills the adapter before any view exists, so the list shows its rows as
        // soon as it is attached.
        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_section_items_list, container, false);

        ListView listView = view.findViewById(R.id.section_items_list_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position + 1 turns the zero-based list position into the 1-based instance
                // number, the same conversion the delete path uses.
                formPagerFragment.sectionItemsListFragmentItemSelected(pageIndex, fieldIndex, position + 1, readOnly, getFragmentManager());
            }
        });

        View addButton = view.findViewById(R.id.section_items_list_button_add);
        if (readOnly) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When this returns true, the alert is shown instead of opening a new item.
                    if (formPagerFragment.checkSectionMaxInstanceLimit(pageIndex, fieldIndex, sectionFormField)) {
                        showAlertDialog(DIALOG_ID_MAX_ITEMS, R.string.section_max_item_warning, 0, 0);
                    } else {
                        formPagerFragment.sectionItemsListFragmentAdd(pageIndex, fieldIndex, getFragmentManager());
                    }
                }
            });
        }

        view.findViewById(R.id.section_items_list_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close pops this fragment off the back stack and returns to the previous screen.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }
}
