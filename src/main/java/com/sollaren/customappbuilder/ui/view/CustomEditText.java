/*
 * Builds one form input from a FormField, choosing its behaviour by control type: read-only result
 * or list-child display, date, time or date-time pickers, signed whole or decimal numbers, phone
 * numbers, or free text. Number and phone fields limit typing with InputFilters, and US phone text
 * is reformatted as it changes. Picker fields open an AlertDialog on click and share
 * dateTimeMillis, isoFormattedString and dateTimeFormatter with setDateTimeValue and
 * clearDateTimeValue. Pickers report progress through StateChangeListener: the starting millis on
 * open, new millis on each picker change, the live dialog once shown, and null for both when the
 * dialog closes. setState lets a caller restore dateTimeMillis before the next picker opens.
 */
package com.sollaren.customappbuilder.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import app.ui.ids.reporting.CrashReporter;

import com.sollaren.customappbuilder.models.DateTimeParts;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import org.joda.time.DateTime;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomEditText extends EditText
{
    /**
     * Patterns for isoFormattedString: the time-only pattern is parsed in setDateTimeValue, and
     * the date-time pattern is what every picker prints.
     */
    public static final String TIME_FORMAT = "HH:mm:ss";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final Logger Log = LoggerFactory.getLogger(CustomEditText.class);
    /**
     * Digit limits the number filters check: whole numbers up to 15 digits, decimals up to 10
     * before the separator and 5 after it.
     */
    private static int MAX_WHOLE_NUM_LEN = 15;
    private static int MAX_INTEGER_PART_LEN = 10;
    public static int MAX_FRACTION_PART_LEN = 5;
    private boolean canPaste;
    private Context context;
    private FieldControlType fieldControlType;
    /**
     * The first two formatters carry no zone, so they read and print in the default zone;
     * dateTimeFormatterISO also accepts an offset and is only the last fallback in
     * setDateTimeValue.
     */
    private DateTimeFormatter timeFormatterISONoTz = DateTimeFormat.forPattern(TIME_FORMAT);
    private DateTimeFormatter dateTimeFormatterISONoTz = DateTimeFormat.forPattern(DATETIME_FORMAT);
    private DateTimeFormatter dateTimeFormatterISO = ISODateTimeFormat.dateTimeNoMillis();
    private DateTimeFormatter dateFormatterISO = DateTimeFormat.forPattern(DATE_FORMAT);
    /**
     * Display formatter picked in setDate, setTime or setDateTime from the field's format;
     * setDateTimeValue and every picker print the visible text with it.
     */
    private DateTimeFormatter dateTimeFormatter;
    /**
     * Zero means no value: pickers then open at the current time, and setDateTimeValue only fills
     * this field while it is zero.
     */
    private long dateTimeMillis;
    private OnClickListener onClickListener;
    private String isoFormattedString;
    private boolean isCalculationField;
    private StateChangeListener stateChangeListener;

    /**
     * The last overflow toast from each number filter, kept so Utilities.isToastShown can be asked
     * before another one is shown.
     */
    private Toast ooRangeWToast;
    private Toast ooRangeDToast;

    /**
     * Sets none of this class's fields, so no control type, filters or pickers apply.
     */
    public CustomEditText(Context context)
    {
        super(context);
    }

    public CustomEditText(Context context, FormField ff)
    {
        super(context);
        this.context = context;

        setTag(ff.getIndex());

        setImeOptions(EditorInfo.IME_ACTION_NEXT);

        fieldControlType = ff.getControlType();
        isCalculationField = ff.isCalculationField();

        // Stays false for read-only fields, so their date pickers never get a click listener;
        // setOnClickListener would also make the view clickable again.
        boolean captureClicks = false;

        // Read later by canPaste, isSuggestionsEnabled and onTextContextMenuItem; custom list
        // children keep paste enabled, since only calculation fields clear it.
        canPaste = !isCalculationField;

        // Read-only fields take no focus, clicks or keys; their text comes only from setText,
        // which still runs the number filters set below.
        if (isCalculationField || ff.isCustomListChild())
        {
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setOnClickListener(null);
            setOnLongClickListener(null);
            setLongClickable(false);
            setKeyListener(null);

            setBackgroundResource(R.color.transparent);
            if (isCalculationField)
            {
                setHint(context.getResources().getString(R.string.result));
            }
            else if (ff.isCustomListChild())
            {
                setHintTextColor(context.getColor(R.color.transfer_no_data_color));
            }
            // The selection menu offers Copy only, and the insertion menu never opens.
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
            setCustomInsertionActionModeCallback(insertionActionModeCallback);
        }
        else
        {
            captureClicks = true;
            setBackgroundResource(R.drawable.edit_text_box);
        }

        // Data types, phone formats or date formats without a case here leave the field with only
        // the setup above.
        switch (ff.getControlType())
        {
            case DateTime:
                switch (ff.getDateTimeFormat())
                {
                    case Date:
                        setDate(captureClicks);
                        break;
                    case DateTime:
                        setDateTime(captureClicks);
                        break;
                    case Time:
                        setTime(captureClicks);
                        break;
                }
                break;
            case Number:
                switch (ff.getDataType())
                {
                    case Int:
                        setWhole();
                        break;
                    case Decimal:
                        setDecimal();
                        break;
                }
                break;
            case Phone:
                switch (ff.getPhoneFormat())
                {
                    case International:
                        setPhoneInternational();
                        break;
                    case US:
                        setPhoneUS();
                        break;
                }
                break;
            default:
                setTextProperCase();
        }
    }

    /**
     * Picker fields turn off touch-mode focus, so the focus listener is called here by hand: true
     * once a picker is showing, false when it closes.
     */
    private void callOnFocusChange(boolean mask)
    {
        if (getOnFocusChangeListener() != null)
        {
            getOnFocusChangeListener().onFocusChange(CustomEditText.this, mask);
        }
    }

    /**
     * Months arrive 0-based as DatePicker gives them and are shifted for Joda's 1-based months.
     * The base is the current instant, so seconds and millis come from now. At most three attempts
     * are made; only the hour changes between them, so a bad year, month or day fails all three
     * times and no state is reported.
     */
    private void dateTimeStateChange(int year, int month, int dayOfMonth, int hour, int minute)
    {
        for (int i = 0; i < 3; i++)
        {
            try
            {
                stateChange(new DateTime()
                        .withYear(year)
                        .withMonthOfYear(month+1)
                        .withDayOfMonth(dayOfMonth)
                        .withHourOfDay(hour)
                        .withMinuteOfHour(minute)
                        .getMillis()
                );
                break;
            }
            catch (IllegalFieldValueException ex)
            {
                // retry with the next hour when the resulting time is invalid
                Log.error("dateTimeStateChange(): ", ex);
                hour++;
            }
        }
    }

    private void dialogStateChange(Dialog dialog)
    {
        if (stateChangeListener != null)
        {
            stateChangeListener.onDialogStateChange(dialog);
        }
    }

    /**
     * Turning off touch-mode focus sends a tap to the click listener instead of the keyboard; the
     * listener is also stored so callOnClick can run it.
     */
    private void setDate(boolean captureClicks)
    {
        setFocusableInTouchMode(false);
        if (captureClicks)
        {
            setOnClickListener(dateFilter);
            onClickListener = dateFilter;
        }
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(context);
    }

    private void setDateTime(boolean captureClicks)
    {
        setFocusableInTouchMode(false);
        if (captureClicks)
        {
            setOnClickListener(dateTimeFilter);
            onClickListener = dateTimeFilter;
        }
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);
    }

    /**
     * Only decimalFilter is installed, so this replaces any earlier filters.
     */
    private void setDecimal()
    {
        setFilters(new InputFilter[]{decimalFilter});
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    private void setPhoneInternational()
    {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(21)});
        setInputType(InputType.TYPE_CLASS_PHONE);
    }

    private void setPhoneUS()
    {
        // afterTextChanged is overridden without calling super, so only the formatting below runs,
        // and only once the text has two or more characters.
        addTextChangedListener(new PhoneNumberFormattingTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                if (editable.length() > 1)
                {
                    String _text;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                        //noinspection deprecation
                        _text = PhoneNumberUtils.formatNumber(editable.toString());
                    }else{
                        // A null result keeps the raw text unformatted.
                        _text = PhoneNumberUtils.formatNumber(editable.toString(), "US");
                    }
                    if (_text == null)
                    {
                        _text = editable.toString();
                    }

                    // A 12-character result like 555-123-4567 becomes (555) 123-4567, wrapping the
                    // first three digits and dropping the dash after them.
                    if ((_text.length() == 12) &&
                            (Character.isDigit(_text.charAt(0))) &&
                            (Character.isDigit(_text.charAt(1))) &&
                            (Character.isDigit(_text.charAt(2))) &&
                            (_text.charAt(3)) == '-')
                    {
                        _text = String.format("(%s) %s", _text.substring(0, 3), _text.substring(4));
                    }
                    else if ((_text.length() == 14) &&
                            (Character.isDigit(_text.charAt(0))) &&
                            (_text.charAt(1) == '-' || _text.charAt(1) == ' ') &&
                            (Character.isDigit(_text.charAt(2))) &&
                            (Character.isDigit(_text.charAt(3))) &&
                            (Character.isDigit(_text.charAt(4))) &&
                            (_text.charAt(5)) == '-')
                    {
                        _text = String.format("(%s) %s", _text.substring(2, 5), _text.substring(6));
                    }

                    // setText fires this watcher again, so writing only when the text differs ends
                    // the loop once formatting leaves the text unchanged; the cursor is then put
                    // at the end.
                    if (!getText().toString().equals(_text))
                    {
                        setText(_text);
                        int pos = getText().length();
                        setSelection(pos);
                    }
                }
            }
        });

        setInputType(InputType.TYPE_CLASS_PHONE);
        // Fourteen characters fits the bracketed form built above, and the watcher's own setText
        // passes through these same filters.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(14), phoneUSOnlyValidDigitsFilter});
    }

    private void setTextProperCase()
    {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setSingleLine(false);
    }

    private void setTime(boolean captureClicks)
    {
        setFocusableInTouchMode(false);
        if (captureClicks)
        {
            setOnClickListener(timeFilter);
            onClickListener = timeFilter;
        }
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
    }

    private void setWhole()
    {
        setFilters(new InputFilter[]{intFilter});
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    /**
     * Passes picker state to the single listener; null signals that the picker closed.
     */
    private void stateChange(Object state)
    {
        if (stateChangeListener != null)
        {
            stateChangeListener.onStateChange(state);
        }
    }

    /**
     * Runs the stored picker listener directly, without the base click handling; fields with no
     * picker return false.
     */
    @Override
    public boolean callOnClick()
    {
        if (onClickListener != null)
        {
            onClickListener.onClick(this);
            return true;
        }
        return false;
    }

    boolean canPaste()
    {
        return canPaste;
    }

    /**
     * Zeroing the millis makes the next picker open at now and lets the next setDateTimeValue
     * store its parsed millis.
     */
    public void clearDateTimeValue()
    {
        setText("");
        dateTimeMillis = 0;
        isoFormattedString = null;
    }

    public void enableNoDataInListLabel(boolean enabled)
    {
        if (enabled)
        {
            setHint(getContext().getString(R.string.custom_list_no_value));
        }
        else
        {
            setHint("");
        }
    }

    /**
     * After a pick or a Time or date-only value this uses the date-time pattern; otherwise it is
     * the string last passed to setDateTimeValue, unchanged.
     */
    public String getISOFormattedString()
    {
        return isoFormattedString;
    }

    /**
     * Tied to canPaste, so calculation fields offer no suggestions either.
     */
    @Override
    public boolean isSuggestionsEnabled()
    {
        return canPaste;
    }

    @Override
    public boolean onTextContextMenuItem(int id)
    {
        // Paste is refused and reported unhandled when canPaste is false; every other item goes to
        // the base class.
        return !(id == android.R.id.paste && !canPaste) && super.onTextContextMenuItem(id);
    }

    /**
     * A null string only clears isoFormattedString; text and millis are left as they were. The
     * visible text uses the field's own display formatter whatever part is passed in.
     */
    public void setDateTimeValue(DateTimeParts part, String isoFormattedString)
    {
        this.isoFormattedString = isoFormattedString;

        if (isoFormattedString != null)
        {
            BaseDateTime baseDateTime = null;
            if (part == DateTimeParts.Time)
            {
                try
                {
                    // A value such as 14:30:00 becomes that time on today's date in the default
                    // zone; the stored string then carries today's date too.
                    baseDateTime = timeFormatterISONoTz.parseLocalTime(isoFormattedString).toDateTimeToday();
                }
                catch (IllegalArgumentException ignored)
                {
                }

                if (baseDateTime == null)
                {
                    // Full date-time input falls back here; a failure of this parse is not caught
                    // and reaches the caller.
                    baseDateTime = dateTimeFormatterISONoTz.parseDateTime(isoFormattedString);
                }
                this.isoFormattedString = dateTimeFormatterISONoTz.print(baseDateTime);
            }
            else {
                if (part == DateTimeParts.Date){
                    try
                    {
                        // A date-only value is stored again with midnight as its time, in the
                        // date-time pattern.
                        baseDateTime = dateFormatterISO.parseDateTime(isoFormattedString);
                        this.isoFormattedString = dateTimeFormatterISONoTz.print(baseDateTime);
                    }
                    catch (IllegalArgumentException ignored)
                    {
                    }
                }

                // Reached for DateTime parts and for date input that failed the date-only parse.
                // The no-zone pattern is tried first; on failure the ISO form with offset is
                // tried, and an error from that one goes to the caller.
                if (baseDateTime == null){
                    try
                    {
                        baseDateTime = dateTimeFormatterISONoTz.parseDateTime(isoFormattedString);
                    }
                    catch (IllegalArgumentException e)
                    {
                        baseDateTime = dateTimeFormatterISO.parseDateTime(isoFormattedString);
                    }
                }
            }

            setText(dateTimeFormatter.print(baseDateTime.getMillis()));

            // Millis already set by setState or a pick are kept, so a later value changes the text
            // but not where the next picker opens.
            if (dateTimeMillis == 0)
            {
                dateTimeMillis = baseDateTime.getMillis();
            }
        }
    }

    /**
     * Only DateTime fields take state, and the value must be a boxed long, as the pickers report
     * it; null is ignored.
     */
    public void setState(Object state)
    {
        if (state != null && fieldControlType == FieldControlType.DateTime)
        {
            dateTimeMillis = (long) state;
        }
    }

    /**
     * Holds one listener; a new call replaces the old one.
     */
    public void setStateChangeListener(StateChangeListener stateChangeListener)
    {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * Returning null accepts the input unchanged and returning an empty string drops it.
     */
    private InputFilter intFilter = new InputFilter(){

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Calculation fields get their whole result through setText, so the source is the full
            // value; it is cleared when its digits exceed the limit, and a minus sign does not
            // count. Example: -1234567890123456 has 16 digits and is cleared.
            if (isCalculationField)
            {
                String newVal = source.toString().replaceAll("[^\\d]", "");

                if (newVal.length() > MAX_WHOLE_NUM_LEN)
                {
                    // setText("") runs this filter again with an empty source, which sets the
                    // result hint, so the overflow hint has to be set afterwards to stay.
                    setText("");
                    setHint(R.string.value_max2);
                    if (!Utilities.isToastShown(ooRangeWToast)){
                        ooRangeWToast = Utilities.showMessage(context, getResources().getString(R.string.value_max2));
                    }
                    return "";
                }
                else
                {
                    setHint(R.string.result);
                }
            }
            else
            {
                // Counts only the digits already in the field, so once 15 are present every input
                // except a lone minus sign is dropped; a lone plus sign is always dropped.
                String dstString = dest.toString();
                dstString = dstString.replaceAll("[^\\d]", ""); //keeping just digits
                int dstInt = dstString.length();

                String srcString = source.toString();

                if ((dstInt >= MAX_WHOLE_NUM_LEN && !srcString.equals("-")) || srcString.equals("+"))
                {
                    return "";
                }
            }
            return null; // keep original
        }
    };

    private InputFilter decimalFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (isCalculationField){
                // The integer part ends at the first dot, or at the first comma if there is no
                // dot; its digits are checked against the limit. Example: 12345678901.5 has 11
                // integer digits and is cleared.
                int cutPos = source.toString().indexOf(".");
                String temp;
                if (cutPos != -1){
                    temp = source.toString().substring(0, cutPos);
                }else{
                    cutPos = source.toString().indexOf(",");
                    if (cutPos != -1){
                        temp = source.toString().substring(0, cutPos);
                    }else{
                        temp = source.toString();
                    }
                }

                temp = temp.replaceAll("[^\\d]", "");

                if (temp.length() > MAX_INTEGER_PART_LEN){
                    // Clearing first and setting the overflow hint second keeps that hint, as the
                    // nested filter call from setText resets it to the result hint.
                    setText("");
                    setHint(R.string.value_max2);
                    if (!Utilities.isToastShown(ooRangeDToast)){
                        ooRangeDToast = Utilities.showMessage(context, getResources().getString(R.string.value_max2));
                    }
                    return  "";
                }else{
                    setHint(R.string.result);
                }

            }else{

                int digits = 0;
                // Each inserted character must be a digit, a dot or a minus sign; anything else
                // drops the whole insertion.
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.' && source.charAt(i) != '-') {
                        return "";
                    }
                }

                // An empty field splits into no parts and accepts anything.
                String[] parts = TextUtils.split(dest.toString(), "\\.");
                if (parts.length == 0) {
                    return null;
                }
                int maxLeftOfDecimal = MAX_INTEGER_PART_LEN;

                // digits is the length of the integer part and digitsMax the cursor position, both
                // leaving out a leading minus sign, so the cursor is inside or just after the
                // integer part when digitsMax <= digits.
                digits = parts[0].length();
                int digitsMax = dstart;
                if (parts[0].startsWith("-")) {
                    digits--;
                    digitsMax--;
                }

                // With 10 integer digits and the cursor among them, only a separator or a minus
                // sign gets through. Example: dest 1234567890 with dstart 10 drops 5 but accepts a
                // dot.
                if (digitsMax <= digits && digits >= maxLeftOfDecimal) {
                    if (source.toString().equals(".") || source.toString().equals(",") || source.toString().equals("-")) {
                        return null;
                    }
                    return "";
                }
                else if (parts.length > 1)
                {
                    // The fraction limit only applies when the cursor is right of the separator.
                    // Example: dest "12.34567", dstart 8 gives available 0 and digitsMax
                    // 8 > 2, so the input is rejected.
                    int available = MAX_FRACTION_PART_LEN - parts[1].length();
                    if (digitsMax > digits && available <= 0)
                    {
                        return "";
                    }
                }
            }
            return null;
        }
    };

    private InputFilter phoneUSOnlyValidDigitsFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Each test compares the whole inserted source with a one-character string, so a
            // multi-character insertion such as the watcher's formatted text never matches here.
            if (source.equals("#") || source.equals("*") || source.equals("+") || source.equals("/") || source.equals("N") || source.equals(",") || source.equals(".") || source.equals(";") || source.equals("(") || source.equals(")") || source.equals("-") || source.equals(" "))
            {
                return "";
            }
            else if ((source.equals("1") || source.equals("0")) && (dest.toString().equals("1") || dest.toString().equals("0")) && (dstart == 1) && (dend == 1))
            {
                return ""; // no 1 or 0 right after a leading 1 or 0
            }
            else
            {
                return null; // keep original
            }
        }
    };

    private TextWatcher phoneInternationalFilter = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable editable)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {
            // When the text becomes a single character, it is replaced with that character after a
            // plus sign, or emptied if the character is already a plus sign. The watcher is
            // detached first so its own setText does not trigger it again.
            if (charSequence.length() == 1)
            {
                removeTextChangedListener(this);
                if (charSequence.charAt(0) == '+')
                {
                    setText("");
                }
                else
                {
                    setText("+" + charSequence.toString());
                    // The cursor goes after the inserted character, allowing for the added plus
                    // sign.
                    int pos = (count + 1);
                    setSelection(pos);
                }
                addTextChangedListener(this);
            }
        }
    };

    private ActionMode.Callback selectionActionModeCallback = new ActionMode.Callback()
    {
        // Returning false leaves the click to the system's default handling of Copy.
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
        }

        // Only Copy is left, reusing the title of the system's own Copy item.
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            MenuItem i = menu.findItem(android.R.id.copy);
            CharSequence t = i.getTitle();
            menu.clear();
            menu.add(Menu.NONE, android.R.id.copy, Menu.NONE, t);
            return true;
        }
    };

    private ActionMode.Callback insertionActionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            return false;
        }

        // Returning false stops the insertion mode, so no paste popup appears at the cursor.
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            return false;
        }
    };

    /**
     * A picker dismissed with the back key or an outside tap ends like its Cancel button.
     */
    private final DialogInterface.OnCancelListener pickerCancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            callOnFocusChange(false);
            stateChange(null);
            dialogStateChange(null);
        }
    };

    private OnClickListener dateFilter = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The dialog starts at the stored millis, or at now when they are zero.
            final View view = LayoutInflater.from(context).inflate(R.layout.date_picker, null);
            final DatePicker dp = (DatePicker) view.findViewById(R.id.date_picker);

            BaseDateTime dateTime;
            if (dateTimeMillis != 0)
            {
                dateTime = new DateTime().withMillis(dateTimeMillis);
            }
            else
            {
                dateTime = new DateTime();
            }

            // The starting millis are reported before the dialog opens, so the listener holds a
            // value even if nothing is changed.
            stateChange(dateTime.getMillis());
            dp.init(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth(), new DatePicker.OnDateChangedListener()
            {
                // The picker is read directly rather than through the callback's arguments, and
                // hour and minute are passed as zero.
                @Override
                public void onDateChanged(DatePicker datePicker, int i, int i1, int i2)
                {
                    dateTimeStateChange(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0, 0);
                }
            });
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setView(view)
                    .setTitle(context.getResources().getString(R.string.set_date))
                    .setPositiveButton(context.getResources().getString(R.string.set), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                // Only year, month and day come from the picker; time of day comes
                                // from now, and the stored string carries that time too. An
                                // impossible combination throws, shows a toast, logs and leaves
                                // text and millis unchanged.
                                BaseDateTime dateTime = new DateTime()
                                        .withYear(dp.getYear())
                                        .withMonthOfYear(dp.getMonth() + 1) // month starts at 0
                                        .withDayOfMonth(dp.getDayOfMonth());

                                dateTimeMillis = dateTime.getMillis();
                                isoFormattedString = dateTimeFormatterISONoTz.print(dateTime);
                                setText(dateTimeFormatter.print(dateTime));
                            }
                            catch (IllegalFieldValueException ex)
                            {
                                Toast.makeText(CustomEditText.this.context, R.string.invalid_date, Toast.LENGTH_SHORT).show();
                                Log.error("dateFilter.onClick(): ", ex);
                                CrashReporter.instance.logException(ex);
                            }
                            // Runs after both success and failure: ends the fake focus, then
                            // reports null state and no dialog, in the same order as Cancel and
                            // pickerCancelListener.
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    })
                    .setOnCancelListener(pickerCancelListener)
                    .show();
            // Called after show so the listener gets the dialog while it is on screen.
            dialogStateChange(alertDialog);
            callOnFocusChange(true);
        }
    };

    private OnClickListener timeFilter = new OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            // Same flow as the date picker, but only hour and minute are chosen.
            final View v = LayoutInflater.from(context).inflate(R.layout.time_picker, null);
            final TimePicker tp = (TimePicker) v.findViewById(R.id.time_picker);
            BaseDateTime dateTime;
            if (dateTimeMillis != 0)
            {
                dateTime = new DateTime().withMillis(dateTimeMillis);
            }
            else
            {
                dateTime = new DateTime();
            }

            stateChange(dateTime.getMillis());
            tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
            {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
                {
                    // A fixed date is passed, so only the picked hour and minute change the
                    // reported millis.
                    dateTimeStateChange(2017, 0, 1, tp.getCurrentHour(), tp.getCurrentMinute());
                }
            });
            tp.setCurrentHour(dateTime.getHourOfDay());
            tp.setCurrentMinute(dateTime.getMinuteOfHour());
            // Follows the device's 12- or 24-hour setting.
            tp.setIs24HourView(DateFormat.is24HourFormat(context));

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setView(v)
                    .setTitle(context.getResources().getString(R.string.set_time))
                    .setPositiveButton(context.getResources().getString(R.string.set), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                // The result is today's date with the picked hour and minute, and
                                // seconds from now.
                                BaseDateTime dateTime = new DateTime()
                                        .withHourOfDay(tp.getCurrentHour())
                                        .withMinuteOfHour(tp.getCurrentMinute());

                                dateTimeMillis = dateTime.getMillis();
                                isoFormattedString = dateTimeFormatterISONoTz.print(dateTime);
                                setText(dateTimeFormatter.print(dateTime));
                            }
                            catch (IllegalFieldValueException ex)
                            {
                                Toast.makeText(CustomEditText.this.context, R.string.invalid_time, Toast.LENGTH_SHORT).show();
                                Log.error("timeFilter.onClick(): ", ex);
                                CrashReporter.instance.logException(ex);
                            }

                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    })
                    .setOnCancelListener(pickerCancelListener)
                    .show();
            dialogStateChange(alertDialog);
            callOnFocusChange(true);
        }
    };

    private OnClickListener dateTimeFilter = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Both pickers share one dialog and one stored value, and each reports all five fields
            // on every change.
            final View view = LayoutInflater.from(context).inflate(R.layout.datetime_picker, null);
            final DatePicker dp = (DatePicker) view.findViewById(R.id.datetime_date_picker);
            final TimePicker tp = (TimePicker) view.findViewById(R.id.datetime_time_picker);
            BaseDateTime dateTime;

            if (dateTimeMillis != 0)
            {
                dateTime = new DateTime().withMillis(dateTimeMillis);
            }
            else
            {
                dateTime = new DateTime();
            }

            stateChange(dateTime.getMillis());

            dp.init(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth(), new DatePicker.OnDateChangedListener()
            {
                @Override
                public void onDateChanged(DatePicker datePicker, int i, int i1, int i2)
                {
                    dateTimeStateChange(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
                }
            });

            tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
            {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
                {
                    dateTimeStateChange(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
                }
            });

            tp.setCurrentHour(dateTime.getHourOfDay());
            tp.setCurrentMinute(dateTime.getMinuteOfHour());
            tp.setIs24HourView(DateFormat.is24HourFormat(context));

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setView(view)
                    .setTitle(context.getResources().getString(R.string.set_date_time))
                    .setPositiveButton(context.getResources().getString(R.string.set), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                // Year, month, day, hour and minute all come from the pickers;
                                // only seconds and millis come from now.
                                BaseDateTime dateTime = new DateTime()
                                        .withYear(dp.getYear())
                                        .withMonthOfYear(dp.getMonth() + 1) // month starts at 0
                                        .withDayOfMonth(dp.getDayOfMonth())
                                        .withHourOfDay(tp.getCurrentHour())
                                        .withMinuteOfHour(tp.getCurrentMinute());

                                dateTimeMillis = dateTime.getMillis();
                                isoFormattedString = dateTimeFormatterISONoTz.print(dateTime);
                                setText(dateTimeFormatter.print(dateTime));
                            }
                            catch (IllegalFieldValueException ex)
                            {
                                Toast.makeText(CustomEditText.this.context, R.string.invalid_date_time, Toast.LENGTH_SHORT).show();
                                Log.error("dateTimeFilter.onClick(): ", ex);
                                CrashReporter.instance.logException(ex);
                            }
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    })
                    .setOnCancelListener(pickerCancelListener)
                    .show();

            dialogStateChange(alertDialog);
            callOnFocusChange(true);
        }
    };
}
