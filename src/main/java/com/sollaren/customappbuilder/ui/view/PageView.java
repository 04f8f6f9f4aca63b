/*
 * Builds one scrollable page of a form and binds each FormField on the page to its FormFieldData
 * inside the supplied FormData. The constructor stores the page, its number and the read-only
 * flag, then buildPage does all the work in order. It makes sure a page-level value exists, adds
 * an optional caption with an accent-coloured separator line, and writes any API-supplied values
 * into field data before creating the field's FieldView. Each FieldView is kept in a SparseArray
 * keyed by field index, and transfer status and submission date rows can follow at the end. Field
 * values that are not found are created and added to the FormData, so building a page changes the
 * FormData passed in.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.InstanceType;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.format.DateTimeFormatter;

/**
 * A ScrollView takes only one direct child, so the caption, fields and status rows all go into a
 * single vertical LinearLayout built in buildPage.
 */
public class PageView extends ScrollView {

    /**
     * Keyed by FormField index rather than list position, so a later field with the same index
     * replaces the earlier entry here while both views stay in the layout.
     */
    private SparseArray<FieldView> fieldViews;
    private FieldsContainer page;
    private boolean readOnly;
    private int pageNumber;
    private DateTimeFormatter dateTimeFormatter;

    /**
     * Builds no content and leaves every field unset, so getFieldViews and getPage return null on
     * a view made with this constructor.
     */
    public PageView(Context context) {
        super(context);
    }

    /**
     * Create a page view for the given form page
     *
     * @param context
     * @param page
     * @param pageNumber
     */
    public PageView(Context context, FieldsContainer page, String formName, FormData formData, int pageNumber,
                    boolean readOnly, boolean showTransferStatus, TransferSubmission transferSubmission, View.OnClickListener sectionClickListener,
                    View.OnLongClickListener fieldLongClickListener, View.OnClickListener actionItemClickListener,
                    View.OnClickListener actionListClickListener, View.OnClickListener captureClickListener,
                    View.OnLongClickListener actionLongClickListener, View.OnFocusChangeListener fieldFocusChangeListener,
                    StateChangeListener stateChangeListener, CalcCondFieldsUpdateListner calcCondFieldsUpdateListener,
                    CustomListDropDown.CustomListListener customListListener, HashMap<String, String> apiFieldsByApiFieldId) {

        super(context);
        this.page = page;
        this.pageNumber = pageNumber;
        this.readOnly = readOnly;
        fieldViews = new SparseArray<>();

        // Stretches the single child to the full viewport height when the page content is shorter
        // than the screen.
        this.setFillViewport(true);

        // Must be set before buildPage, which uses it to print the submission date.
        this.dateTimeFormatter = DateTimeFormatHelper.INSTANCE
                .getFullDateShortTimeFormatter(context);
        buildPage(context, formName, formData, readOnly, showTransferStatus, transferSubmission,
                sectionClickListener, fieldLongClickListener, actionItemClickListener, actionListClickListener,
                captureClickListener, actionLongClickListener, fieldFocusChangeListener, stateChangeListener, calcCondFieldsUpdateListener, customListListener, apiFieldsByApiFieldId);
    }

    private void buildPage(Context context, String formName, FormData formData, final boolean readOnly,
                           boolean showTransferStatus, TransferSubmission transferSubmission,
                           View.OnClickListener sectionClickListener, View.OnLongClickListener fieldLongClickListener,
                           View.OnClickListener actionItemClickListener, View.OnClickListener actionListClickListener,
                           View.OnClickListener captureClickListener, View.OnLongClickListener actionLongClickListener,
                           View.OnFocusChangeListener fieldFocusChangeListener, StateChangeListener stateChangeListener,
                           CalcCondFieldsUpdateListner calcCondFieldsUpdateListener, CustomListDropDown.CustomListListener customListListener,
                           HashMap<String, String> apiFieldsWithValues) {

        // Adds the page-level entry only when none exists; an existing entry keeps its own
        // read-only flag.
        if (formData.findPageValue(this.page.getIndex()) == null) {
            FormFieldData data = new FormFieldData(page.getIndex());
            data.setReadOnly(readOnly);
            formData.getFieldValues().add(data);
        }

        // The cast requires getFields to return an ArrayList instance.
        ArrayList<FormField> fields = (ArrayList<FormField>) page.getFields();
        int paddingWidth = Utilities.convertDpToPixels(10, context);
        int paddingHeight = Utilities.convertDpToPixels(10, context);
        // This local layout shadows the page field, so the FieldsContainer is reached through
        // this.page from here on.
        LinearLayout page = new LinearLayout(context);

        page.setOrientation(LinearLayout.VERTICAL);
        page.setFocusable(true);
        page.setFocusableInTouchMode(true);
        // The focusable container takes focus before its children, so no field input grabs focus
        // on its own when the page is shown.
        page.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        page.setId(Utilities.generateViewId());
        // put padding (L, T, R, B)
        page.setPadding(paddingWidth, 0, paddingWidth, paddingHeight);

        // With a caption the top padding stays 0 and the header sits at the top; without one, the
        // else branch gives the layout a top padding of 10dp.
        if (!Utilities.isNullOrEmpty(this.page.getCaption())) {
            TextViewRobotoBold txtHeader = new TextViewRobotoBold(context);
            float size = getResources().getDimension(R.dimen.form_text_size_page);
            txtHeader.setTextColor(context.getResources().getColor(R.color.black_60));
            txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            txtHeader.setText(this.page.getCaption());
            page.addView(txtHeader);

            // Add separator line
            FrameLayout line = new FrameLayout(context);

            // Color.parseColor throws IllegalArgumentException if the stored accent colour is not
            // a colour string it can parse.
            line.setBackgroundColor(Color.parseColor(DataAccess.getInstance().getAccentColor()));

            int height = Utilities.convertDpToPixels(2, context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            // With 2dp as height, the line is 2dp tall, has 2dp of space above it and 10dp
            // (paddingHeight) below it before the first field.
            layoutParams.setMargins(0, height, 0, paddingHeight);
            line.setLayoutParams(layoutParams);
            page.addView(line);
        } else {
            page.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
        }

        for (int i = 0; i < fields.size(); ++i) {
            FormField field = fields.get(i);
            // Looks the value up by page index and field index.
            FormFieldData value = formData.findFieldValue(this.page.getIndex(), field.getIndex());

            if (value == null) {
                // The new value is added to FormData so later lookups return this same object;
                // Label fields are flagged before it is added.
                value = new FormFieldData(this.page.getIndex(), field.getIndex());
                if (field.getControlType() == FieldControlType.Label) {
                    value.setLabel(true);
                }
                formData.getFieldValues().add(value);
            }

            // Overrides any stored flag, so every field on the page matches the page's read-only
            // mode.
            value.setReadOnly(readOnly);

            // Runs before the FieldView is created so the view is built with the API value already
            // in place.
            populateApiFieldValue(apiFieldsWithValues, field, value);

            String formHeaderId = String.valueOf(formData.getFormHeaderId());
            FieldView view;

            // Repeatable and Table fields get the section and action-item click listeners but no
            // long-click, list or capture listeners.
            if (field.getControlType() == FieldControlType.Repeatable ||
                    field.getControlType() == FieldControlType.Table) {
                view = new FieldView(context, formName, field, value, null, formHeaderId,
                        sectionClickListener, null, actionItemClickListener, null,
                        null, null, fieldFocusChangeListener, stateChangeListener, calcCondFieldsUpdateListener, customListListener, this, readOnly);

            } else if (field.getControlType() == FieldControlType.Camera ||
                    field.getControlType() == FieldControlType.Signature ||
                    field.getControlType() == FieldControlType.Drawing ||
                    field.getControlType() == FieldControlType.Audio ||
                    field.getControlType() == FieldControlType.Scan) {

                // Media fields also receive their instance values; in read-only mode each instance
                // is marked read-only too so that the instances match the field.
                ArrayList<FormFieldData> instances = (ArrayList<FormFieldData>) formData.findInstanceFieldValues(
                        this.page.getIndex(), field.getIndex());

                if (readOnly) {
                    for (FormFieldData instance : instances) {
                        instance.setReadOnly(true);
                    }
                }

                view = new FieldView(context, formName, field, value, instances,
                        formHeaderId, sectionClickListener, fieldLongClickListener, actionItemClickListener,
                        actionListClickListener, captureClickListener, null,
                        null, stateChangeListener, calcCondFieldsUpdateListener, customListListener, this, readOnly);
            } else {
                // All other control types get the action long-click listener, and afterwards the
                // custom-list check below.
                view = new FieldView(context, formName, field, value, null, formHeaderId,
                        sectionClickListener, null, null, null,
                        null, actionLongClickListener, fieldFocusChangeListener, stateChangeListener, calcCondFieldsUpdateListener, customListListener, this, readOnly);

                enableCustomListNoValueInListLabel(view, field, value, formData);
            }

            fieldViews.put(field.getIndex(), view);
            page.addView(view);
        }

        // transferSubmission must be non-null whenever showTransferStatus is true, since both rows
        // read from it.
        if (showTransferStatus) {
            TextView status = new TextViewRobotoLight(context);
            float size = getResources().getDimension(R.dimen.form_text_size_fields);
            status.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            status.setTextColor(context.getResources().getColor(R.color.black_50));
            status.setText(transferSubmission.getTransferStatusLabel(context));
            page.addView(status);

            TextView date = new TextViewRobotoLight(context);
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            date.setTextColor(context.getResources().getColor(R.color.black_50));

            date.setText(dateTimeFormatter.print(transferSubmission.getSubmitted()));

            page.addView(date);
        }

        // The one child of this ScrollView; it is added only after all rows are in place.
        this.addView(page);
    }

    /**
     * Acts only when the field references a custom list field and its own value is empty; if the
     * referenced field holds a non-empty value, the view shows its "no value in list" label.
     * Section paths are passed through FieldPathUtils.buildPath with 1 before the lookup.
     */
    private void enableCustomListNoValueInListLabel(FieldView view, FormField field, FormFieldData value, FormData formData) {
        if (field.getCustomListFormFieldReference() != null && value.isEmpty()) {
            String path = field.getCustomListFormFieldReference().getFieldPath();
            if (FieldPathUtils.isSectionFieldPath(path)) {
                path = FieldPathUtils.buildPath(1, path);
            }

            FormFieldData foundData = formData.findFieldValue(path);
            if (foundData != null && !foundData.isEmpty()) {
                view.enableNoValueInListLabel(true);
            }
        }
    }

    /**
     * If field has value from the API, populates it into the field data.
     * If it is "Multiple values" field, it fills form field data as array.
     *
     * @param span
     * @param field
     * @param value
     */
    private void populateApiFieldValue(HashMap<String, String> span, FormField field, FormFieldData value) {
        // Does nothing when no map is given or the field has no API field id.
        if (span != null && !TextUtils.isEmpty(field.getApiFieldId())) {
            String apiValue = span.get(field.getApiFieldId());

            if (apiValue != null) {

                if (field.getInstances() == InstanceType.ArrayType) {
                    // For example "a,b,c" becomes three addValue calls with "a", "b" and "c";
                    // items are not trimmed, and trailing empty items are dropped by String.split.
                    String[] arraySplit = apiValue.split(",");

                    for (String item : arraySplit) {
                        value.addValue(item);
                    }
                } else {
                    if (field.getDataType() == FieldDataType.Int) {
                        // A value such as "12.5" makes BigInteger throw NumberFormatException,
                        // which is not caught here and leaves the PageView constructor.
                        value.setValue(new BigInteger(apiValue));
                    } else if (field.getDataType() == FieldDataType.Decimal) {
                        value.setValue(new BigDecimal(apiValue));
                    } else if (field.getDataType() == FieldDataType.Currency) {
                        // When parseCurrency returns null, the field value is left as it was.
                        Number number = CustomCurrencyField.parseCurrency(apiValue, field);
                        if (number != null) {
                            // Built from the parsed number's text (a Long or a Double), so 0.1
                            // stays 0.1 rather than its binary expansion.
                            value.setValue(new BigDecimal(number.toString()));
                        }
                    } else {
                        // Any other data type keeps the API text unchanged as its value.
                        value.setValue(apiValue);
                    }
                }
            }
        }
    }

    /**
     * Returns the live map, so callers see the same FieldView instances that are in the layout.
     */
    public SparseArray<FieldView> getFieldViews() {
        return fieldViews;
    }

    public FieldsContainer getPage() {
        return page;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Replaces only the reference; the views already built from the old page are not rebuilt.
     */
    public void setPage(FieldsContainer page) {
        this.page = page;
    }
}
