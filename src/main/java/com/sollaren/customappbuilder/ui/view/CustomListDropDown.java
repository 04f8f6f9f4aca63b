/*
 * A tappable text field for picking a row from a custom list. On a tap it first asks the
 * CustomListListener whether data references this field; if so, it shows the listener's confirm
 * dialog instead of searching. Otherwise it collects filter values from other form fields and
 * opens CustomListSearchActivity, passing along its broadcast receiver. The receiver displays the
 * chosen row's value at the field's column index, reports the whole row to the listener, then
 * unregisters. clearValue reports a null row, so the listener learns of both selecting and
 * clearing through onCustomListItemSelected.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.models.CustomListDataRow;
import com.sollaren.customappbuilder.models.CustomListDataValue;
import com.sollaren.customappbuilder.models.CustomListFilterDefinition;
import com.sollaren.customappbuilder.models.CustomListFormFieldData;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.ui.activity.CustomListSearchActivity;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomListDropDown extends AppCompatTextView
{
    private static final Logger Log = LoggerFactory.getLogger(CustomListDropDown.class);

    /**
     * These fields keep the constructor's arguments so the public showCustomListSearchScreen() can
     * reuse them. All three are null after the one-argument constructor.
     */
    private FormField formField;
    private String formName;
    private Context context;
    private CustomListListener customListListener;

    /**
     * Handed to CustomListSearchActivity.showCustomListSearchScreen rather than registered here.
     * It removes itself once it handles a list broadcast.
     */
    private BroadcastReceiver customListBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.CUSTOM_LIST_BROADCAST", null)) {
                // A closed search leaves both the text and the listener untouched.
                if (!CustomListSearchActivity.isSearchClosed(intent)) {
                    if (customListListener != null) {
                        CustomListDataRow selectedRowData = CustomListSearchActivity.getSelectedRow(intent);
                        // The value shown is the row's value at the field's configured column. If
                        // that value is missing or empty, the previous text stays, but the
                        // listener still receives the whole row.
                        CustomListDataValue columnValue = selectedRowData
                                .getValueByIndex(formField.getCustomListFormFieldData().getColumnIndex());

                        if (columnValue != null) {
                            String displayValue = columnValue.getValue();
                            if (!TextUtils.isEmpty(displayValue)) {
                                setText(displayValue);
                            }
                        }

                        customListListener.onCustomListItemSelected(formField, selectedRowData);
                    }
                }

                // Runs after any list broadcast, chosen or closed, so each opening of the search
                // screen gets at most one handled reply.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(customListBroadcastReceiver);
            }
        }
    };

    public CustomListDropDown(Context context)
    {
        super(context);
    }

    /**
     * Uses the same styling as CustomDropDown. The fields are assigned after the click listener is
     * set; this works because the lambda captures the constructor's arguments, not the fields.
     */
    public CustomListDropDown(Context context, FormField formField, String formName)
    {
        super(context);
        setBackgroundResource(R.drawable.edit_text_box);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edittext_arrow, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        setLayoutParams(layoutParams);

        int paddingInDp = Utilities.convertDpToPixels(10.0F, context);
        setCompoundDrawablePadding(paddingInDp);
        setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);

        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.form_text_size_fields));
        setTextColor(context.getResources().getColor(R.color.black_90));

        if (!Utilities.isTouchAvailable(context)) {
            setFocusable(true);
            setClickable(true);
            setBackgroundResource(R.drawable.selector_feature_phone_button_border);
        } else {
            setBackgroundResource(R.drawable.edit_text_box);
        }

        // Taps are handled only for an activity context. Unlike CustomDropDown, no lookup values
        // are required.
        if (context != null && context instanceof AppCompatActivity) {
            setOnClickListener(view -> {
                // Without a listener, the reference check is skipped and the search always opens.
                if (customListListener != null) {
                    String fieldPath = FieldPathUtils.buildPath(formField);
                    // When data already refers to this field's path, the search does not open. The
                    // public showCustomListSearchScreen() lets the listener open it after the
                    // dialog.
                    if (customListListener.getReferencesHaveData(fieldPath)) {
                        customListListener.showDeleteReferenceDataConfirmDialog(fieldPath);
                        return;
                    }
                }

                showCustomListSearchScreen(context, formField, formName);
            });
        }

        this.context = context;
        this.formField = formField;
        this.formName = formName;
        setTag(formField.getIndex());
    }

    /**
     * Maps each filter's column index to the current value of the form field it references.
     * Example: a filter on column 2 that references a field holding "North" yields {2: "North"}.
     * Filters whose field value is null are left out. A null list or a missing listener yields an
     * empty map. Two filters on the same column keep the later value.
     */
    private HashMap<Integer, String> getFilterValuesFromForm(List<CustomListFilterDefinition> definitions)
    {
        HashMap<Integer, String> filterValues = new HashMap<>();
        if (definitions != null && customListListener != null) {
            for (CustomListFilterDefinition filter : definitions) {
                String filterFieldReference = filter.getFilterValueFieldReference();
                String filterValue = customListListener.getFormFieldValue(filterFieldReference);

                if (filterValue != null) {
                    filterValues.put(filter.getFilterColumnIndex(), filterValue);
                }
            }
        }

        return filterValues;
    }

    /**
     * Clears the text and reports a null row, so the listener can drop its stored selection.
     */
    public void clearValue()
    {
        setText("");
        if (customListListener != null) {
            customListListener.onCustomListItemSelected(formField, null);
        }
    }

    public void setItemSelectedListener(CustomListListener customListListener)
    {
        this.customListListener = customListListener;
    }

    /**
     * Requires the full constructor, since it reads the stored formField, formName and context.
     */
    public void showCustomListSearchScreen()
    {
        showCustomListSearchScreen(context, formField, formName);
    }

    private void showCustomListSearchScreen(Context context, FormField formField, String formName)
    {
        // customListFormFieldData must be non-null. Its module id, column index, distinct flag and
        // filters all go to the search screen.
        CustomListFormFieldData customListFormFieldData = formField.getCustomListFormFieldData();
        CustomListSearchActivity.showCustomListSearchScreen(context, formName, formField.getCaption(),
                customListFormFieldData.getCompanyModuleId(), customListFormFieldData.getColumnIndex(),
                formField.getCustomListFormFieldData().getDistinct(),
                getFilterValuesFromForm(formField.getCustomListFormFieldData().getFilter()), customListBroadcastReceiver);
    }

    /**
     * getReferencesHaveData and showDeleteReferenceDataConfirmDialog receive the path from
     * FieldPathUtils.buildPath. getFormFieldValue receives a filter's field reference; returning
     * null omits that filter.
     */
    public interface CustomListListener
    {
        boolean getReferencesHaveData(String fieldPath);
        void showDeleteReferenceDataConfirmDialog(String fieldPath);
        String getFormFieldValue(String fieldReference);
        void onCustomListItemSelected(FormField formField, CustomListDataRow customListDataRow);
    }
}
