/*
 * Renders one form field as a vertical stack of child views, picking an editable or a read-only
 * build from the readOnly flag, then a child control from the field's control type. Edits flow
 * back into the shared FormFieldData, or into the FormFieldData list for camera, signature, audio
 * and scan entries, through the text, check, radio, drop-down and custom list callbacks. Most of
 * those callbacks then ask the CalcCondFieldsUpdateListner to refresh the fields that depend on
 * this one. The single main control is kept in the view field, and type-specific methods such as
 * setValue, updateScanBanner and updateEmailField cast it, so they must only be called for the
 * matching control type. A static validator checks text values for a field against its control and
 * data type.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.models.CustomListDataRow;
import com.sollaren.customappbuilder.models.CustomListDataValue;
import com.sollaren.customappbuilder.models.DateTimeParts;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements every listener its child controls need, so the builders pass this object and each
 * callback can write straight into formFieldData.
 */
public class FieldView extends LinearLayout implements TextWatcher, CustomCheckBox.CheckChangedListener, RadioGroup.OnCheckedChangeListener, MapItemSelectedListener, View.OnFocusChangeListener, CustomListDropDown.CustomListListener {

    /**
     * SLF4J logger; onTextChanged and setValue log the actual field text only when
     * BuildConfigUtils.isCabInternal() is true, while validateApiFieldValue logs the value it is
     * given in every build.
     */
    private static final Logger Log = LoggerFactory.getLogger(FieldView.class);

    /**
     * Marks the placeholder label so addNoDataLabel and hideNoDataLabel can find it with
     * findViewWithTag, which keeps it to at most one per field.
     */
    private static final String NO_DATA_LABEL_TAG = "no_data_label_tag";

    /**
     * Entries for multi-entry fields (camera, signature, audio, scan); for camera and signature
     * the position of an entry here must equal the child index of its thumbnail in imageContainer,
     * which removeThumbnail and updateThumbnail depend on.
     */
    private ArrayList<FormFieldData> formFieldDataList;
    private FormField formField;

    private Context context;
    private String formName;
    private String formHeaderId;
    /**
     * The one main control built for the control type; it stays null for read-only Label fields
     * and for the read-only default case, where only text views are added.
     */
    private View view;
    /**
     * Value holder for single-entry fields; email addresses and checkbox selections are kept in
     * its values list rather than its value, and the listeners below mutate it in place.
     */
    private FormFieldData formFieldData;
    private OnClickListener onButtonClickListener;
    private OnLongClickListener onButtonLongClickListener;
    private OnClickListener onBannerClickListener;
    private OnClickListener onButtonBannerTrashClickListener;
    private OnClickListener onThumbnailClickListener;
    private OnLongClickListener onFieldLongClickListener;
    private OnFocusChangeListener focusChangeListener;
    private StateChangeListener stateChangeListener;
    /**
     * Fixed at construction; chooses between buildFieldReadOnly and buildField, and decides
     * whether a single scan's banner shows its trash can.
     */
    private boolean readOnly;
    /**
     * Created only when an editable Email field is built; holds one CustomEmailButton per stored
     * address, in the order they were added.
     */
    private LinearLayout emailLayout;
    private PageView pageView;
    /**
     * Created by addImageContainer only for Camera and Signature fields; each child is a thumbnail
     * frame whose index matches its BinaryTag image index.
     */
    private LinearLayout imageContainer;
    private CalcCondFieldsUpdateListner calcCondFieldsUpdateListener;
    private CustomListDropDown.CustomListListener customListListener;

    /**
     * With 50 stored addresses hasMaxEmailAddresses already returns true, so updateEmailField
     * stops adding at 50.
     */
    private static final int EMAIL_ADDRESS_LIMIT = 50;

    /**
     * Forwards first to focusChangeListener, which must be non-null here, then commits any typed
     * address once focus leaves the email box.
     */
    private OnFocusChangeListener emailFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            focusChangeListener.onFocusChange(v, hasFocus);
            if (!hasFocus) {
                updateEmailField();
            }
        }
    };

    /**
     * Commits the typed address on the Done action, on IME_NULL or on an Enter key event;
     * returning false leaves the event unconsumed so the editor's default handling still runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                updateEmailField();
            }
            return false;
        }
    };

    /**
     * Reads the address to remove from the clicked view's tag, which must hold a String.
     */
    private OnClickListener removeEmailClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = (String) v.getTag();
            removeEmail(email);
        }
    };

    /**
     * Skips init, so no child controls are built and formField, formFieldData and view stay null;
     * methods that use them fail until they are set.
     */
    public FieldView(Context context) {
        super(context);
    }

    /**
     * Builds the whole layout once; fields marked hidden on the device are still built with their
     * listeners and data, then set to GONE so only their display is suppressed.
     */
    private void init() {
        setOrientation(VERTICAL);
        setId(Utilities.generateViewId());
        if (readOnly) {
            buildFieldReadOnly();
        } else {
            buildField();
        }
        if (formField.isHideOnDevice()) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Stores every collaborator before calling init, because both build methods read these fields;
     * some listeners may be null for control types that never use them.
     */
    public FieldView(Context context, String formName, FormField formField, FormFieldData formFieldData,
                     ArrayList<FormFieldData> formFieldDataList, String formHeaderId, OnClickListener onButtonClickListener,
                     OnLongClickListener onButtonLongClickListener, OnClickListener onBannerClickListener,
                     OnClickListener onButtonBannerTrashClickListener, OnClickListener onThumbnailClickListener,
                     OnLongClickListener onFieldLongClickListener, OnFocusChangeListener focusChangeListener,
                     StateChangeListener stateChangeListener, CalcCondFieldsUpdateListner calcCondFieldsUpdateListener,
                     CustomListDropDown.CustomListListener customListListener, PageView pageView, boolean readOnly) {
        super(context);
        this.context = context;
        this.formName = formName;
        this.formField = formField;
        this.formFieldData = formFieldData;
        this.formFieldDataList = formFieldDataList;
        this.formHeaderId = formHeaderId;
        this.onButtonClickListener = onButtonClickListener;
        this.onButtonLongClickListener = onButtonLongClickListener;
        this.onButtonBannerTrashClickListener = onButtonBannerTrashClickListener;
        this.onBannerClickListener = onBannerClickListener;
        this.onThumbnailClickListener = onThumbnailClickListener;
        this.onFieldLongClickListener = onFieldLongClickListener;
        this.focusChangeListener = focusChangeListener;
        this.stateChangeListener = stateChangeListener;
        this.calcCondFieldsUpdateListener = calcCondFieldsUpdateListener;
        this.customListListener = customListListener;
        this.pageView = pageView;
        this.readOnly = readOnly;
        // Must stay the last step, after every field above is assigned.
        init();
    }

    /**
     * Appends the caption as the next child and returns it so button-style controls can remove it
     * again; Label captions make web URLs clickable and required fields get an asterisk drawable
     * on the left.
     */
    private TextView addCaption() {
        TextView textViewCaption = new TextViewRobotoLight(context);
        textViewCaption.setIncludeFontPadding(false);
        textViewCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_captions));
        textViewCaption.setTextColor(context.getResources().getColor(R.color.label_color));
        if (formField.getControlType() == FieldControlType.Label) {
            textViewCaption.setAutoLinkMask(Linkify.WEB_URLS);
            textViewCaption.setLinksClickable(true);
        }
        if (formField.isRequired()) {
            textViewCaption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.asterisk, 0, 0, 0);
        }
        textViewCaption.setText(formField.getCaption());
        addView(textViewCaption);
        return textViewCaption;
    }

    /**
     * Wraps a horizontal LinearLayout in a HorizontalScrollView so a row of thumbnails scrolls
     * sideways; the inner layout gets FrameLayout params because HorizontalScrollView is a
     * FrameLayout.
     */
    private void addImageContainer() {
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        imageContainer = new LinearLayout(context);
        imageContainer.setOrientation(HORIZONTAL);
        FrameLayout.LayoutParams paramss = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalScrollView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageContainer.setLayoutParams(paramss);
        horizontalScrollView.addView(imageContainer);
        addView(horizontalScrollView);
    }

    /**
     * Adds a 10dp bottom padding and the caption first, so the caption sits above whatever control
     * the switch adds; button-style types remove the caption again.
     */
    private void buildField() {
        int verticalPadding = Utilities.convertDpToPixels(10, context);
        setPadding(0, 0, 0, verticalPadding);
        // Add caption
        TextView textViewCaption = addCaption();
        // Add the correct element
        switch (formField.getControlType()) {
            // The stored value is cast to CharSequence, so it must be a String or null; the text
            // watcher is attached after setText, so showing the stored value does not write it
            // back through onTextChanged.
            case TextBox:
                view = new CustomEditText(context, formField);
                ((TextView) view).setText((CharSequence) formFieldData.getValue());
                ((TextView) view).addTextChangedListener(this);
                view.setLongClickable(true);
                view.setOnLongClickListener(onFieldLongClickListener);
                view.setOnFocusChangeListener(focusChangeListener);
                addView(view);
                break;
            // Currency gets CustomCurrencyField, which reads formFieldData itself; Decimal and Int
            // show the stored number's toString, and a null value leaves the box empty.
            case Number:
                switch (formField.getDataType()) {
                    case Currency:
                        view = new CustomCurrencyField(context, formField, formFieldData, calcCondFieldsUpdateListener);
                        break;
                    case Decimal:
                        view = new CustomEditText(context, formField);
                        Object val = formFieldData.getValue();
                        if (val != null) {
                            ((TextView) view).setText(val.toString());
                        }
                        break;
                    case Int:
                        view = new CustomEditText(context, formField);
                        Object value = formFieldData.getValue();
                        if (value != null) {
                            ((TextView) view).setText(value.toString());
                        }
                        break;
                }
                // CustomCurrencyField has its own text watcher
                if (formField.getDataType() != FieldDataType.Currency) {
                    ((TextView) view).addTextChangedListener(this);
                }
                // Number fields use this class's onFocusChange, so losing focus refreshes
                // condition and calculation fields before the outer focus listener is told.
                view.setOnFocusChangeListener(this);
                addView(view);
                break;
            case Phone:
                view = new CustomEditText(context, formField);
                ((TextView) view).setText((CharSequence) formFieldData.getValue());
                ((TextView) view).addTextChangedListener(this);
                view.setOnFocusChangeListener(focusChangeListener);
                addView(view);
                break;
            // The control renders the stored string in the field's date/time format; for time-only
            // fields with data, the stored value is replaced by the control's ISO string, the same
            // form onTextChanged stores later.
            case DateTime:
                view = new CustomEditText(context, formField);
                ((CustomEditText) view).setDateTimeValue(formField.getDateTimeFormat(), (String) formFieldData.getValue());
                if (formField.getDateTimeFormat() == DateTimeParts.Time && formFieldData.isEmpty() == false) {
                    formFieldData.setValue(((CustomEditText) view).getISOFormattedString());
                }
                ((TextView) view).addTextChangedListener(this);
                view.setOnFocusChangeListener(focusChangeListener);
                ((CustomEditText) view).setStateChangeListener(stateChangeListener);
                addView(view);
                break;
            // Typed input goes into the CustomEmailField; each committed address becomes a
            // removable button in emailLayout, which is added below the input.
            case Email:
                emailLayout = new LinearLayout(context);
                emailLayout.setOrientation(VERTICAL);
                LayoutParams paramms = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                emailLayout.setLayoutParams(paramms);
                view = new CustomEmailField(context, formField.getIndex(), onButtonClickListener);
                ((CustomEmailField) view).getEditText().setOnEditorActionListener(editorActionListener);
                ((CustomEmailField) view).getEditText().setOnFocusChangeListener(emailFocusChangeListener);
                ((CustomEmailField) view).getEditText().setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == 0) {
                            updateEmailField();
                            return true;
                        }
                        return false;
                    }
                });
                // Existing addresses only get buttons, not addEmail, so they are not added to
                // formFieldData a second time.
                if (formFieldData.getValues() != null && formFieldData.getValues().size() > 0) {
                    // The raw cast reinterprets the values list as strings; a non-String element
                    // throws ClassCastException when the loop reads it.
                    for (String email : (List<String>) (List) formFieldData.getValues()) {
                        addEmailButton(email);
                    }
                }
                addView(view);
                addView(emailLayout);
                break;
            // Sorting the lookup values by ordering key before the control reads them fixes the
            // order options appear in; this sorts the shared FormField in place.
            case CheckBox:
                formField.orderLookupValuesByOrderingKey();
                view = new CustomCheckBox(context, formField, this, formFieldData.getValues());
                addView(view);
                break;
            case RadioButton:
                formField.orderLookupValuesByOrderingKey();
                // The radio group receives the stored value so it can show the current choice, and
                // this object as its change listener.
                view = new CustomRadioGroup(context, formField, this, formFieldData.getValue());
                addView(view);
                break;
            case StaticDropDown:
            case DynamicDropDown:
                formField.orderLookupValuesByOrderingKey();
                view = new CustomDropDown(context, formField);
                ((CustomDropDown) view).setMapItemSelectedListener(FieldView.this);
                // The stored value is a lookup key, and the drop-down shows the lookup text mapped
                // to it; a key missing from the map shows null text.
                if (formFieldData.getValue() != null) {
                    String mapKey = formFieldData.getValue().toString();
                    String text = (String) formField.getLookupValues().get(mapKey);
                    ((CustomDropDown) view).setText(text);
                }
                addView(view);
                break;
            case CustomList:
                // Registering this object first lets onCustomListItemSelected record the choice
                // before it is forwarded to customListListener.
                view = new CustomListDropDown(context, formField, formName);
                ((CustomListDropDown) view).setItemSelectedListener(this);

                if (formFieldData.getValue() != null) {
                    // The stored value is passed to the control as-is for it to resolve and
                    // display.
                    String cdiId = formFieldData.getValue().toString();
                    ((CustomListDropDown) view).setText(cdiId);
                }

                addView(view);
                break;
            // The caption is removed because the button presents the field; the image container
            // goes after the button, with one thumbnail per stored entry, editable and not
            // delete-only.
            case Camera:
                removeView(textViewCaption);
                view = new CustomButtonField(context, formField, onButtonClickListener, onButtonLongClickListener, null, null);
                addView(view);
                //set image container after the button
                addImageContainer();
                for (FormFieldData formFieldDatas : formFieldDataList) {
                    addThumbnail(formFieldDatas, false, false);
                }
                break;
            // Same as Camera, but thumbnails are marked delete-only and the button gets no
            // long-click listener.
            case Signature:
                removeView(textViewCaption);
                view = new CustomButtonField(context, formField, onButtonClickListener, null/*long click*/, null, null);
                addView(view);
                //set image container after the button
                addImageContainer();
                for (FormFieldData formFieldDatas : formFieldDataList) {
                    addThumbnail(formFieldDatas, false, true);
                }
                break;
            case Table:
            case Repeatable:
                removeView(textViewCaption);
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, null);
                addView(view);
                break;
            // Only the first stored entry is used, and its duration fills the button banner when
            // it holds binary data.
            case Audio:
                removeView(textViewCaption);
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, null);
                addView(view);

                if (formFieldDataList != null && formFieldDataList.size() > 0) {
                    // This local shadows the formFieldData field, so only the list entry is read
                    // here.
                    FormFieldData formFieldData = formFieldDataList.get(0);
                    if (formFieldData.getValue() != null && formFieldData.getValue() instanceof FormFieldBinaryData) {
                        setAudioFieldBannerRecordingDuration(((FormFieldBinaryData) formFieldData.getValue()).getDurationSeconds());
                    }
                }
                break;
            // The banner is filled from the current scan list, showing a single value or a count.
            case Scan:
                removeView(textViewCaption);
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, onButtonBannerTrashClickListener);
                addView(view);
                updateScanBanner();
                break;
        }
    }

    /**
     * Builds a display-only field with no bottom padding, ending with a divider line; Label shows
     * just its caption, and button-style types keep the button as a header with a placeholder when
     * nothing was captured.
     */
    private void buildFieldReadOnly() {
        switch (formField.getControlType()) {
            case Label:
                addCaption();
                break;
            case Camera:
            case Signature:
                // No click listeners are passed, so the button does nothing in read-only mode.
                view = new CustomButtonField(context, formField, null, null, null, null);
                addView(view);

                // A null or empty list shows the placeholder instead of an empty thumbnail row.
                if (formFieldDataList == null || formFieldDataList.size() <= 0) {
                    addNoDataLabel();
                } else {
                    //set image container after the button
                    addImageContainer();
                    for (FormFieldData formFieldDatas : formFieldDataList) {
                        // Thumbnails are built read-only, so their BinaryTag tells the thumbnail
                        // click listener not to allow edits.
                        addThumbnail(formFieldDatas, true, false);
                    }
                }
                break;
            // Always adds the placeholder, whether or not entries exist; hideNoDataLabel is the
            // public way to hide it once entries are shown.
            case Repeatable:
            case Table:
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, null);
                addView(view);
                addNoDataLabel();
                break;
            case Audio:
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, null);
                addView(view);

                if (formFieldDataList == null || formFieldDataList.size() <= 0) {
                    addNoDataLabel();
                } else {
                    FormFieldData audioData = formFieldDataList.get(0);
                    if (audioData.getValue() != null && audioData.getValue() instanceof FormFieldBinaryData) {
                        setAudioFieldBannerRecordingDuration(((FormFieldBinaryData) audioData.getValue()).getDurationSeconds());
                    }
                }
                break;
            case Scan:
                view = new CustomButtonField(context, formField, null, null, onBannerClickListener, onButtonBannerTrashClickListener);
                addView(view);

                if (formFieldDataList == null || formFieldDataList.size() <= 0) {
                    addNoDataLabel();
                } else {
                    updateScanBanner();
                }
                break;
            // Other types show the caption and the value formatted by FormFieldDataFormatter, with
            // web URLs made clickable; an empty value gets the placeholder, without the margin
            // other placeholders get.
            default:
                TextView textViewCaption = addCaption();
                if (!formFieldData.isEmpty()) {
                    TextView textView = new TextViewRobotoLight(context);
                    textView.setIncludeFontPadding(false);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_fields));
                    textView.setTextColor(context.getResources().getColor(R.color.sub_title_color));
                    textView.setAutoLinkMask(Linkify.WEB_URLS);
                    textView.setLinksClickable(true);
                    textView.setText(FormFieldDataFormatter.getInstance(context).getFormattedValue(formField, formFieldData, null, false));
                    addView(textView);
                } else {
                    addNoDataLabel(true);
                }
                break;
        }

        // Adds horiz line
        FrameLayout horizontalDividerLine = new FrameLayout(context);
        horizontalDividerLine.setBackgroundColor(context.getResources().getColor(R.color.black_15));
        int height = getResources().getDimensionPixelSize(R.dimen.divider_line_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.setMargins(0, Utilities.convertDpToPixels(10, context), 0, Utilities.convertDpToPixels(10, context));
        horizontalDividerLine.setLayoutParams(params);
        addView(horizontalDividerLine);
    }

    /**
     * Unused; all value syncing happens in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on every keystroke in each text box this object watches, and writes the current text
     * into formFieldData in the form the control type needs.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typed text is logged only in internal builds.
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("onTextChanged(): {}", s.toString());
        }

        switch (formField.getControlType()) {
            case TextBox:
                formFieldData.setValue(s.toString());
                break;
            case Number:
                switch (formField.getDataType()) {
                    case Currency:
                        // handled by the listener in CustomCurrencyField
                        break;
                    // A lone "." becomes "0.", which BigDecimal reads as 0; "", "-" and "-." store
                    // null because BigDecimal cannot parse them. Any other text reaching new
                    // BigDecimal must be a valid number, or NumberFormatException leaves this
                    // listener.
                    case Decimal:
                        String valD = s.toString();
                        if ((valD.length() == 1) && (valD.charAt(0) == '.')) {
                            valD = "0.";
                        }
                        if ((valD.length() > 0) && (!valD.equals("-")) && (!valD.equals("-."))) {
                            BigDecimal decVal = new BigDecimal(valD);
                            formFieldData.setValue(decVal);
                        } else {
                            formFieldData.setValue(null);
                        }
                        break;
                    // A lone sign stores null; "+12" and "-12" parse to 12 and -12, and any other
                    // unparseable text throws NumberFormatException.
                    case Int:
                        String valI = s.toString();
                        if ((valI.length() > 0) && (!valI.equals("-")) && (!valI.equals("+"))) {
                            BigInteger intVal = new BigInteger(valI);
                            formFieldData.setValue(intVal);
                        } else {
                            formFieldData.setValue(null);
                        }
                        break;
                }
                break;
            case Phone:
                formFieldData.setValue(s.toString());
                break;
            // Stores the control's ISO string rather than the typed text, so the saved form does
            // not depend on the display format.
            case DateTime:
                String value = ((CustomEditText) view).getISOFormattedString();
                formFieldData.setValue(value);
                break;
        }
    }

    /**
     * Checks a text value against the field's control type and data type; null or empty text is
     * always refused, and any control type other than Email, DateTime, Number and TextBox is
     * refused.
     */
    public static boolean validateApiFieldValue(String value, FormField formField) {
        Log.debug("validateApiFieldValue(): value={}, control type={}, data type={}, date time format={}",
                value, formField.getControlType(), formField.getDataType(), formField.getDateTimeFormat());

        boolean validationResult = true;

        if (!TextUtils.isEmpty(value)) {
            switch (formField.getControlType()) {
                case Email:
                    // Addresses are split on commas without trimming, so each piece, spaces
                    // included, goes to Utilities.isEmailValid; the loop keeps going after a
                    // failure so every bad address gets logged.
                    String[] emails = value.split(",");

                    for (String email : emails) {
                        if (!Utilities.isEmailValid(email)) {
                            Log.debug("validateApiFieldValue(): {} is not valid", email);
                            validationResult = false;
                        }
                    }
                    break;
                case DateTime:
                    switch (formField.getDateTimeFormat()) {
                        case DateTime:
                            try {
                                // Expects a date and 24-hour time joined by a literal T, with
                                // seconds and nothing after them; Joda's parseDateTime throws
                                // IllegalArgumentException on any mismatch.
                                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
                                dateTimeFormatter.parseDateTime(value);
                            } catch (IllegalArgumentException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validationResult = false;
                            }
                            break;
                        case Date:
                            try {
                                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                                dateFormatter.parseDateTime(value);
                            } catch (IllegalArgumentException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validationResult = false;
                            }
                            break;
                        case Time:
                            try {
                                // Time-only values must be 24-hour hours, minutes and seconds
                                // separated by colons.
                                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("HH:mm:ss");
                                dateFormatter.parseDateTime(value);
                            } catch (IllegalArgumentException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validationResult = false;
                            }
                            break;
                        default:
                            Log.debug("validateApiFieldValue(): Unsupported date time format");
                            validationResult = false;
                            break;
                    }
                    break;
                case Number:
                    switch (formField.getDataType()) {
                        case Currency:
                            // parseCurrency returns null when the text does not parse as a
                            // currency amount for this field.
                            if (CustomCurrencyField.parseCurrency(value, formField) == null) {
                                validationResult = false;
                            }
                            break;
                        case Int:
                            try {
                                // Integer.parseInt limits accepted values to the 32-bit range, so
                                // "3000000000" is refused even though onTextChanged would store it
                                // as a BigInteger.
                                Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validationResult = false;
                            }
                            break;
                        case Decimal:
                            try {
                                // Read as PageView stores it, so text it can't hold, such as
                                // "1.5 " or "1.5d", is refused here.
                                new BigDecimal(value);
                            } catch (NumberFormatException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validationResult = false;
                            }
                            break;
                        default:
                            Log.debug("validateApiFieldValue(): Unsupported data type");
                            validationResult = false;
                            break;
                    }
                    break;
                // Free text is accepted as is.
                case TextBox:
                    break;
                default:
                    Log.debug("validateApiFieldValue(): Unsupported control type");
                    validationResult = false;
                    break;
            }
        } else {
            Log.debug("validateApiFieldValue(): Value is empty");
            validationResult = false;
        }

        return validationResult;
    }

    /**
     * The thumbnail is added first, taking the current child count as its index, and then the data
     * is appended, so both land at the same position.
     */
    public void addImage(FormFieldData formFieldData, boolean deleteOnly) {
        addThumbnail(formFieldData, false, deleteOnly);
        this.formFieldDataList.add(formFieldData);
    }

    /**
     * Only records the entry; the banner is not refreshed here.
     */
    public void addAudio(FormFieldData formFieldData) {
        this.formFieldDataList.add(formFieldData);
    }

    /**
     * Appends the scan, then redraws the banner from the new list.
     */
    public void addScan(FormFieldData formFieldData) {
        this.formFieldDataList.add(formFieldData);
        updateScanBanner();
    }

    /**
     * With an entry limit of 1 the banner shows that one scan's value, else it shows a count; with
     * limit 3 and two scans it shows banner_scans for 2. No scans, or more than one under limit 1,
     * clears the banner.
     */
    private void updateScanBanner() {
        if (formField.getEntryLimit() == 1) {
            if (formFieldDataList.size() == 1) {
                // The single entry's value must be a FormFieldScanData.
                String value = ((FormFieldScanData) (formFieldDataList.get(0).getValue())).getScanValue();
                setScanValue(value, readOnly);
            } else {
                ((CustomButtonField) view).setBannerMessage(null);
            }
        } else {
            if (formFieldDataList.size() > 0) {
                setScanCount(formFieldDataList.size());
            } else {
                ((CustomButtonField) view).setBannerMessage(null);
            }
        }
    }

    /**
     * Count banners always hide the trash can.
     */
    private void setScanCount(int count) {
        String message = getContext().getString(R.string.banner_scans, count);
        ((CustomButtonField) view).setBannerMessage(message);
        ((CustomButtonField) view).hideTrashCan(true);
    }

    /**
     * A single scan's trash can stays visible unless the field is read-only.
     */
    private void setScanValue(String value, boolean readOnly) {
        ((CustomButtonField) view).setBannerMessage(value);
        ((CustomButtonField) view).hideTrashCan(readOnly);
    }

    /**
     * Stores the address and adds its button; no limit or validity check is made here,
     * updateEmailField does that before calling.
     */
    public void addEmail(String email) {
        formFieldData.addValue(email);
        addEmailButton(email);
    }

    public void addEmailButton(String email) {
        CustomEmailButton emailButton = new CustomEmailButton(context, email);
        emailButton.getButton().setOnClickListener(removeEmailClickListener);
        emailLayout.addView(emailButton);
    }

    /**
     * Removes the value, then only the first button whose address matches; the break ends the loop
     * before removal shifts the child indexes.
     */
    public void removeEmail(String email) {
        formFieldData.removeValue(email);
        for (int i = 0; i < emailLayout.getChildCount(); i++) {
            // The local shadows the emailLayout field, which is why the field is reached through
            // this.
            CustomEmailButton emailLayout = (CustomEmailButton) this.emailLayout.getChildAt(i);
            if (emailLayout.getEmail().equals(email)) {
                this.emailLayout.removeViewAt(i);
                break;
            }
        }
    }

    /** add thumbnail with optional notes **/
    public void addThumbnail(FormFieldData formFieldData, boolean readOnly, boolean deleteOnly) {
        // The entry's value must be FormFieldBinaryData; its thumbnail is loaded from the path
        // built from formHeaderId and the binary id.
        FormFieldBinaryData ffbd = (FormFieldBinaryData) formFieldData.getValue();

        String path = Utilities.getThumbnailPath(context, formHeaderId, ffbd.getId(), false, true);
        Bitmap bitmap = Utilities.getImageBitmap(path, true);

        //update listener info
        BinaryTag tag = new BinaryTag();
        tag.setFieldIndex(formFieldData.getFieldIndex());
        tag.setPageIndex(formFieldData.getPageIndex());
        // The current child count is the slot this thumbnail is about to fill.
        tag.setImageIndex(imageContainer.getChildCount());
        tag.setFormHeaderId(formHeaderId);
        tag.setFfbd(ffbd);
        tag.setReadOnly(readOnly);
        tag.setDeleteOnly(deleteOnly);
        tag.setPicture(formField.getControlType() == FieldControlType.Camera);

        int padding = Utilities.convertDpToPixels(8, context);
        //create thumbnail
        LinearLayout.LayoutParams ltparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ltparams.setMargins(padding, padding, padding, padding);

        RelativeLayout frame = new RelativeLayout(context);
        frame.setPadding(padding, padding, padding, 0);
        frame.setLayoutParams(ltparams);
        frame.setBackgroundColor(Color.WHITE);

        ImageView imageView = new ImageView(context);
        // The generated id lets the note's RelativeLayout rules point at the image.
        imageView.setId(Utilities.generateViewId());
        imageView.setTag(tag);
        imageView.setOnClickListener(onThumbnailClickListener);
        // A missing bitmap shows a placeholder icon and marks the tag not found.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            tag.setNotFound(false);
        } else {
            tag.setNotFound(true);
            imageView.setImageResource(R.drawable.ic_missing_image_blue_50w);
        }
        frame.addView(imageView);

        // The notes sit under the image and take its exact width through the left and right align
        // rules, capped at two lines with an ellipsis.
        RelativeLayout.LayoutParams rltparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rltparams.addRule(RelativeLayout.BELOW, imageView.getId());
        rltparams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
        rltparams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());

        TextView noteTextView = new TextView(context);
        noteTextView.setText(tag.getFfbd().getNotes());
        noteTextView.setLayoutParams(rltparams);
        noteTextView.setTextColor(context.getResources().getColor(R.color.black_80));
        noteTextView.setMaxLines(2);
        noteTextView.setEllipsize(TextUtils.TruncateAt.END);
        frame.addView(noteTextView);

        imageContainer.addView(frame);
    }

    /**
     * Applies the outcome of editing a thumbnail: a deletion removes it, otherwise the image and
     * notes are reloaded into the frame at the tag's index.
     */
    public void updateThumbnail(BinaryTag tag, boolean deleted) {
        //if deleted, remove thumbnail
        if (deleted) {
            removeThumbnail(tag);
        } else {//otherwise refresh the image and its notes
            String path = Utilities.getThumbnailPath(context, formHeaderId, tag.getFfbd().getId(), false, true);
            Bitmap bitmap = Utilities.getImageBitmap(path, true);

            RelativeLayout wrapper = (RelativeLayout) imageContainer.getChildAt(tag.getImageIndex());
            // Child 0 is the image and child 1 is the note, the order addThumbnail adds them in.
            ImageView imageView = (ImageView) wrapper.getChildAt(0);
            TextView noteTextView = (TextView) wrapper.getChildAt(1);
            noteTextView.setText(tag.getFfbd().getNotes());
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.ic_missing_image_blue_50w);
            }
            tag.setNotFound(false);
        }
    }

    /**
     * The position is one-based: position 1 removes list index 0.
     */
    public void removeAudio(int audioPosition) {
        formFieldDataList.remove((audioPosition - 1));
    }

    /**
     * Removes the first entry equal to the given one, then redraws the banner.
     */
    public void removeScan(FormFieldData formFieldData) {
        formFieldDataList.remove(formFieldData);
        updateScanBanner();
    }

    /**
     * Removes the frame and the data at the same index, then renumbers the remaining tags so
     * indexes stay contiguous; removing index 1 of three turns the old index 2 into 1.
     */
    public void removeThumbnail(BinaryTag tag) {
        imageContainer.removeViewAt(tag.getImageIndex());
        formFieldDataList.remove(tag.getImageIndex());

        //update image views with correct info
        for (int i = 0; i < imageContainer.getChildCount(); i++) {
            ViewGroup wrapper = (ViewGroup) imageContainer.getChildAt(i);
            ImageView imageView = (ImageView) wrapper.getChildAt(0);
            // The tag object is changed in place, so the click listener sees the new index on the
            // next tap.
            BinaryTag newtag = (BinaryTag) imageView.getTag();
            newtag.setImageIndex(i);
            imageView.setTag(newtag);
        }
    }

    /**
     * A null values list counts as below the limit.
     */
    public boolean hasMaxEmailAddresses() {
        if (formFieldData.getValues() != null) {
            return formFieldData.getValues().size() >= EMAIL_ADDRESS_LIMIT;
        }
        return false;
    }

    /**
     * Commits the address typed in the email box; view must be a CustomEmailField, so call this
     * only for Email fields. An empty box does nothing, the limit is checked before validity, and
     * a valid address is stored and the box cleared.
     */
    public void updateEmailField() {
        final CustomEmailField emailField = (CustomEmailField) view;
        if (!emailField.isEmpty()) {
            if (hasMaxEmailAddresses()) {
                String message = getResources().getString(R.string.max_email_address_limit);
                Utilities.showMessage(context, message);
            } else if (emailField.isValid()) {
                addEmail(emailField.getEmail());
                emailField.clearField();
            } else {
                String message = getResources().getString(R.string.invalid_email);
                Utilities.showMessage(context, message);

                // Posting defers the focus request until the current event, which may be the focus
                // loss itself, has finished.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        emailField.getEditText().requestFocus();
                    }
                });
            }
        }
    }

    /**
     * A null list counts as zero entries.
     */
    public int getFormFieldDataListSize() {
        if (this.formFieldDataList != null) {
            return this.formFieldDataList.size();
        }
        return 0;
    }

    public FormField getFormField() {
        return this.formField;
    }

    public FormFieldData getFormFieldData() {
        return this.formFieldData;
    }

    /**
     * Replaces the reference without rebuilding; the existing listeners write into the new holder
     * from then on.
     */
    public void setFormFieldData(FormFieldData formFieldData) {
        this.formFieldData = formFieldData;
    }

    /**
     * Replaces the reference without rebuilding; controls already built keep the options and
     * settings they read from the old field.
     */
    public void setFormField(FormField formField) {
        this.formField = formField;
    }

    public ArrayList<FormFieldData> getFormFieldDataList() {
        return this.formFieldDataList;
    }

    /**
     * The entry at that index must hold FormFieldScanData.
     */
    public String getScanValue(int index) {
        FormFieldData data = formFieldDataList.get(index);
        FormFieldScanData scanData = (FormFieldScanData) data.getValue();
        return scanData.getScanValue();
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Only button-style fields have a banner; a positive size shows the entries string with that
     * count and zero clears it.
     */
    public void setSectionFieldBannerEntriesCount(int size) {
        if (view instanceof CustomButtonField) {
            if (size > 0) {
                String message = context.getResources().getString(R.string.entries, size);
                ((CustomButtonField) view).setBannerMessage(message);
            } else {
                ((CustomButtonField) view).setBannerMessage(null);
            }
        }
    }

    /**
     * Formats whole seconds as minutes and seconds: 125 gives 2 and 5, shown as "02:05"; 6000
     * gives "100:00". Locale.US keeps the digits ASCII, and a zero or negative duration clears the
     * banner.
     */
    public void setAudioFieldBannerRecordingDuration(int duration) {
        if (view instanceof CustomButtonField) {
            if (duration > 0) {
                long min = duration / 60;
                long sec = duration % 60;
                String formatted = String.format(Locale.US, "%02d:%02d", min, sec);
                String message = getContext().getString(R.string.duration, formatted);
                ((CustomButtonField) view).setBannerMessage(message);
            } else {
                ((CustomButtonField) view).setBannerMessage(null);
            }
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Only replaces the reference; the new view is not added to the layout.
     */
    public void setView(View v) {
        view = v;
    }

    /**
     * Pushes a value into the control programmatically; where this object is the text watcher, the
     * text change then flows through onTextChanged into formFieldData. The value must be non-null,
     * since each branch calls toString or casts it.
     */
    public void setValue(Object value) {
        switch (formField.getControlType()) {
            case Number:
                switch (formField.getDataType()) {
                    case Currency:
                        if (BuildConfigUtils.isCabInternal()) {
                            Log.debug("setValue(): {}", value.toString());
                        } else {
                            Log.debug("setValue(): Currency");
                        }
                        ((CustomCurrencyField) view).setCalcValue(value);
                        break;
                    case Int:
                        String text;
                        // A BigDecimal is cut to a whole number with longValue, so 12.9 shows
                        // "12".
                        if (value instanceof BigDecimal) {
                            text = String.valueOf(((BigDecimal) value).longValue());
                        } else {
                            text = value.toString();
                        }

                        if (BuildConfigUtils.isCabInternal()) {
                            Log.debug("setValue(): {}", text);
                        } else {
                            Log.debug("setValue(): Int");
                        }

                        ((TextView) view).setText(text);
                        break;
                    default:
                        if (value instanceof BigDecimal) {
                            // Decimal values are cut down to CustomEditText.MAX_FRACTION_PART_LEN
                            // places without rounding up, then trailing zeros are dropped, so 1.50
                            // shows "1.5"; toPlainString keeps 100 as "100" even though stripping
                            // zeros gives 1E+2.
                            BigDecimal decimal = ((BigDecimal) value).setScale(CustomEditText.MAX_FRACTION_PART_LEN, BigDecimal.ROUND_DOWN).stripTrailingZeros();

                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("setValue(): {}", decimal.toPlainString());
                            } else {
                                Log.debug("setValue(): Big Decimal");
                            }

                            ((TextView) view).setText(decimal.toPlainString());
                        } else {
                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("setValue(): {}", value.toString());
                            }
                            ((TextView) view).setText(value.toString());
                        }
                        break;
                }
                break;
            case DateTime:
                ((CustomEditText) view).setDateTimeValue(formField.getDateTimeFormat(), value.toString());
                break;
            default:
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("setValue(): {}", value.toString());
                } else {
                    Log.debug("setValue: default/string");
                }
                //string
                ((TextView) view).setText(value.toString());
                break;
        }
    }

    public void showCustomListSearchScreen() {
        if (view instanceof CustomListDropDown) {
            ((CustomListDropDown) view).showCustomListSearchScreen();
        }
    }

    /**
     * Set only on Number controls; on focus loss it refreshes condition fields, and calculation
     * fields unless this field is itself a calculation, then forwards to the outer listener if one
     * was given.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
            if (!formField.isCalculationField()) {
                calcCondFieldsUpdateListener.updateCalculationFields(formField, 0);
            }
        }
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    /**
     * Stores the selected lookup key as the field value.
     */
    @Override
    public void onMapItemSelected(View v, String selectedValue) {
        formFieldData.setValue(selectedValue);
        // Update fields that this field has a condition check on
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioGroup radioGroup = (RadioGroup) group;
        // Finds the checked button's index, then reads its tag, which holds the option's value.
        int id = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
        RadioButton btnChecked = (RadioButton) radioGroup.getChildAt(id);
        String value = btnChecked.getTag().toString();

        formFieldData.setValue(value);
        // Update fields that this field has a condition check on
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
        // Reports the group as focused so the outer focus listener reacts to a radio choice as it
        // would to a text field gaining focus.
        focusChangeListener.onFocusChange(group, true);
    }

    @Override
    public void onCheckedChange(CompoundButton buttonView, List<Object> selectedItems) {
        // Replaces the whole selection list with the control's current choices.
        formFieldData.setValues(selectedItems);
        // Update fields that this field has a condition check on
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
        focusChangeListener.onFocusChange(buttonView, true);
    }

    /**
     * Stores the chosen row's value from the field's configured column; a missing or empty cell
     * leaves the stored value and dependents unchanged, and a null row clears the data. The outer
     * listener is told in every case.
     */
    @Override
    public void onCustomListItemSelected(FormField formField, CustomListDataRow cdiRowSelected) {
        if (cdiRowSelected != null) {
            // The column index comes from the field passed in, while the condition refresh below
            // uses this view's own field.
            int columnIndex = formField.getCustomListFormFieldData().getColumnIndex();
            CustomListDataValue value = cdiRowSelected.getValueByIndex(columnIndex);

            if (value != null) {
                String valueString = value.getValue();
                if (!TextUtils.isEmpty(valueString)) {
                    formFieldData.setValue(valueString);
                    // Update fields that this field has a condition check on
                    calcCondFieldsUpdateListener.updateConditionFields(this.formField, 0, false);
                }
            }
        } else {
            formFieldData.clear();
            // Update fields that this field has a condition check on
            calcCondFieldsUpdateListener.updateConditionFields(this.formField, 0, false);
        }

        customListListener.onCustomListItemSelected(formField, cdiRowSelected);
    }

    @Override
    public boolean getReferencesHaveData(String cdiId) {
        return customListListener.getReferencesHaveData(cdiId);
    }

    @Override
    public void showDeleteReferenceDataConfirmDialog(String cdiId) {
        customListListener.showDeleteReferenceDataConfirmDialog(cdiId);
    }

    @Override
    public String getFormFieldValue(String cdiId) {
        return customListListener.getFormFieldValue(cdiId);
    }

    /**
     * Adds the placeholder with the standard margin layout.
     */
    public void addNoDataLabel() {
        addNoDataLabel(false);
    }

    /**
     * Hides rather than removes the placeholder, so a later addNoDataLabel finds it and neither
     * adds another nor shows it again.
     */
    public void hideNoDataLabel() {
        TextView view = (TextView) findViewWithTag(NO_DATA_LABEL_TAG);

        if (view != null) {
            view.setVisibility(GONE);
        }
    }

    /**
     * Adds at most one placeholder; a dataless field uses the default layout params, and other
     * fields get full width with a 3dp top margin.
     */
    public void addNoDataLabel(boolean isDatalessField) {
        View view = findViewWithTag(NO_DATA_LABEL_TAG);

        if (view == null) {
            TextView textViewNoDataLabel = new TextViewRobotoLight(context);
            textViewNoDataLabel.setTag(NO_DATA_LABEL_TAG);
            textViewNoDataLabel.setIncludeFontPadding(false);
            textViewNoDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_fields));
            textViewNoDataLabel.setTextColor(context.getResources().getColor(R.color.transfer_no_data_color));
            textViewNoDataLabel.setText(R.string.no_date_entered);

            if (!isDatalessField) {
                LayoutParams textViewNoDataLabelLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int verticalMargin = Utilities.convertDpToPixels(3, context);
                textViewNoDataLabelLayoutParams.setMargins(0, verticalMargin, 0, 0);
                textViewNoDataLabel.setLayoutParams(textViewNoDataLabelLayoutParams);
            }

            addView(textViewNoDataLabel);
        }
    }

    /**
     * Empties a text control, detaching its watcher during the clear so the intermediate text is
     * not written into formFieldData, then stores an empty string and reattaches the watcher;
     * custom lists clear themselves.
     */
    public void clearValue() {
        if (view instanceof EditText) {
            TextWatcher textChangeListener;
            // Currency fields are watched by their own listener rather than this object, so that
            // one is detached instead.
            if (view instanceof CustomCurrencyField) {
                textChangeListener = ((CustomCurrencyField) view).getTextChangeListener();
            } else {
                textChangeListener = this;
            }

            ((EditText) view).removeTextChangedListener(textChangeListener);

            switch (formField.getDataType()) {
                case Currency:
                    ((CustomCurrencyField) view).setText("");
                    break;
                case DateTime:
                    ((CustomEditText) view).clearDateTimeValue();
                    break;
                default:
                    // setValue("") picks the branch from the control type and sets empty text.
                    setValue("");
                    break;
            }

            formFieldData.setValue("");
            ((EditText) view).addTextChangedListener(textChangeListener);
        } else if (view instanceof CustomListDropDown) {
            ((CustomListDropDown) view).clearValue();
        }
    }

    /**
     * Passes the flag to whichever text control the field uses; other controls ignore it.
     */
    @SuppressWarnings("SameParameterValue")
    public void enableNoValueInListLabel(boolean enable) {
        if (view instanceof CustomEditText) {
            ((CustomEditText) view).enableNoDataInListLabel(enable);
        } else if (view instanceof CustomCurrencyField) {
            ((CustomCurrencyField) view).enableNoDataInListLabel(enable);
        }
    }

    /**
     * Only TextBox fields move the cursor, placing it after the last character.
     */
    public void moveCursorToEndOfData() {
        if (formField.getControlType() == FieldControlType.TextBox) {
            ((CustomEditText) view).setSelection(((CustomEditText) view).getText().length());
        }
    }
}
