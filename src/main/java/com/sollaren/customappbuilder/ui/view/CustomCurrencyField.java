/*
 * An EditText for money amounts that keeps the field's form data in step with the text shown. The
 * constructor sets up either an editable signed input or a read-only display for calculation and
 * custom-list-child fields. It then builds a NumberFormat for the field's currency, shows any
 * saved value and installs the input filter. As the user types, the text watcher keeps only the
 * digits, reads them as an amount in the smallest fraction unit, reformats the text and stores the
 * BigDecimal in the FormFieldData. Calculation results arrive through setCalcValue, which
 * truncates, stores and displays the value and then notifies the update listener. The static
 * format and parse helpers work without an instance.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomCurrencyField extends EditText {

    private static final Logger Log = LoggerFactory.getLogger(CustomCurrencyField.class);

    private static final String US_DOLLAR_CURRENCY_SYMBOL = "$";
    private static final String US_DOLLAR_ISO_CURRENCY_CODE = "USD";

    // The maximum number of digits allowed to the left of the decimal point.
    private static int MAX_INTEGER_PART_LEN = 10;

    private Context context;
    private FormField formField;
    private FormFieldData formFieldData;
    private CalcCondFieldsUpdateListner calcCondFieldsUpdateListener;
    private boolean isCalculationField;
    private boolean canPaste;
    /**
     * Length of the field's currency symbol; the text watcher uses it to insert a minus sign right
     * after the symbol.
     */
    private int currencySymbolLength;
    /**
     * Maximum fraction digits of the currency format, e.g. 2 for US dollars. It sets where the
     * decimal point falls among typed digits and how far calculation values are truncated.
     */
    private int fractionDigits;

    // The currency code in ISO-4217 3-character alphabetic form.
    private String isoCurrencyCode;
    private NumberFormat currencyFormat;

    /**
     * Kept so that a new out-of-range toast is created only when Utilities.isToastShown reports
     * this one is not showing.
     */
    private Toast ooRangeToast;

    /**
     * Builds a plain EditText; none of the currency setup below runs.
     */
    public CustomCurrencyField(Context context) {
        super(context);
    }

    public CustomCurrencyField(final Context context, FormField formField, FormFieldData formFieldData, CalcCondFieldsUpdateListner calcCondFieldsUpdateListener) {
        super(context);

        this.context = context;
        this.formField = formField;
        this.formFieldData = formFieldData;
        this.calcCondFieldsUpdateListener = calcCondFieldsUpdateListener;

        // Use index as the tag to find the view
        setTag(formField.getIndex());
        // Keeps the keyboard from switching to full-screen extract mode, e.g. in landscape.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Calculation and custom list related initialization
        this.isCalculationField = formField.isCalculationField();
        // onTextContextMenuItem refuses paste for calculation fields.
        canPaste = !this.isCalculationField;

        // Calculation and custom-list-child fields only display values. Dropping focus, clicks and
        // the key listener stops the keyboard from editing them, and the transparent background
        // removes the edit-box look.
        if (isCalculationField || formField.isCustomListChild()) {
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setOnClickListener(null);
            setOnLongClickListener(null);
            setLongClickable(false);
            setKeyListener(null);
            setBackgroundResource(R.color.transparent);

            if (isCalculationField) {
                setHint(context.getResources().getString(R.string.result));
            } else if (formField.isCustomListChild()) {
                setHintTextColor(context.getColor(R.color.transfer_no_data_color));
            }

            // These callbacks limit the selection menu to Copy and stop the insertion menu, so the
            // value can be copied but nothing can be pasted in.
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
            setCustomInsertionActionModeCallback(insertionActionModeCallback);

        } else {
            setBackgroundResource(R.drawable.edit_text_box);
        }

        currencyFormat = CustomCurrencyField.getCurrencyFormat(formField);
        // For instance: '$' - 1 for US Dollar and '£' - 1 for British Pounds
        this.currencySymbolLength = formField.getCurrency().getCurrencySymbol().length();
        this.fractionDigits = currencyFormat.getMaximumFractionDigits();
        this.isoCurrencyCode = currencyFormat.getCurrency().getCurrencyCode();

        // For handling the input behavior
        addTextChangedListener(currencyTextWatcher);

        setSavedValue();

        // The filter is installed after the saved value is shown, so the initial text is not
        // checked against the length limit.
        setFilters(new InputFilter[]{currencyInputFilter});

        if (!isCalculationField && !formField.isCustomListChild()) {
            // Signed numeric input
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // Let's handle signed currency
            setKeyListener(SignedCurrencyKeyListener.getInstance());
        }

        // On Done, focus moves to the next view below and the keyboard is hidden. Returning true
        // consumes the action; other actions fall through to the default handling.
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                    v.requestFocus(View.FOCUS_DOWN);
                    Utilities.hideKeyboard(context, v);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Does nothing when no value is saved. The watcher is detached during setText so the already
     * formatted value is not parsed back as typed digits.
     */
    public void setSavedValue() {
        // Display the saved value according to the currency format.
        if (formFieldData.getValue() != null) {
            removeTextChangedListener(currencyTextWatcher);
            setText(formatCurrency(formFieldData.getValue(), formField, currencyFormat));
            addTextChangedListener(currencyTextWatcher);
        }
    }

    // Only allows copying the selected text
    private ActionMode.Callback selectionActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Keeps only the Copy item with its own title; because onCreateActionMode returns
            // true, the trimmed menu is shown.
            MenuItem copy = menu.findItem(android.R.id.copy);
            CharSequence copyTitle = copy.getTitle();
            menu.clear();
            menu.add(Menu.NONE, android.R.id.copy, Menu.NONE, copyTitle);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returning false leaves the Copy click to the standard handling.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) { /* required override */ }
    };

    // Suppresses the insertion action mode
    private ActionMode.Callback insertionActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false stops the insertion action mode, so no Paste popup appears at the
            // cursor.
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) { /* required override */ }
    };

    boolean canPaste() {
        return canPaste;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste from the context menu is refused for calculation fields; every other item goes to
        // EditText as usual.
        if (id == android.R.id.paste && !canPaste) {
            return false;
        }

        return super.onTextContextMenuItem(id);
    }

    /**
     * Shows the no-value hint for an empty custom list, or clears the hint.
     */
    public void enableNoDataInListLabel(boolean enable) {
        if (enable) {
            setHint(getContext().getString(R.string.custom_list_no_value));
        } else {
            setHint("");
        }
    }

    /**
     * Exposed so callers can detach and reattach this watcher around their own text changes.
     */
    public TextWatcher getTextChangeListener() {
        return currencyTextWatcher;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        // Turns off keyboard word suggestions for the amount.
        return false;
    }

    public static NumberFormat getCurrencyFormat(FormField formField) {
        return createCurrencyFormat(formField);
    }

    // Builds the formatter from an English locale of the currency's country rather than the device's default locale.
    private static NumberFormat createCurrencyFormat(FormField formField) {
        String isoCurrencyCode;
        String currencySymbol;

        // A null field falls back to US dollars with the '$' symbol.
        if (formField != null) {
            isoCurrencyCode = formField.getCurrency().getISOCode();
            currencySymbol = formField.getCurrency().getCurrencySymbol();
        } else {
            isoCurrencyCode = US_DOLLAR_ISO_CURRENCY_CODE;
            currencySymbol = US_DOLLAR_CURRENCY_SYMBOL;
        }

        String countryCode;

        // E.g. 'GBP' gives country 'GB' and the locale en_GB, whose grouping and decimal symbols
        // the format then uses.
        if (isoCurrencyCode.length() >= 2) {
            // The first two characters are the ISO-3166 two-letter uppercase country code
            countryCode = isoCurrencyCode.substring(0, 2);
        } else {
            // Ideally, we shouldn't be getting here
            countryCode = Locale.US.getCountry();
        }

        Locale customCurrencyFieldLocale = new Locale(Locale.ENGLISH.getLanguage(), countryCode);
        NumberFormat f = NumberFormat.getCurrencyInstance(customCurrencyFieldLocale);
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // code.
        Currency c = Currency.getInstance(isoCurrencyCode);
        f.setCurrency(c);

        // Render negative values as the currency symbol followed by the minus sign
        DecimalFormat df = (DecimalFormat) f;
        // E.g. -5 with '$' formats as '$-5.00'; the symbol is the field's own, not the locale's.
        df.setNegativePrefix(currencySymbol + "-");
        df.setNegativeSuffix("");
        // Fraction digits follow the currency, e.g. 2 for US dollars and 0 for Japanese yen.
        f.setMaximumFractionDigits(c.getDefaultFractionDigits());

        return f;
    }

    private TextWatcher currencyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("onTextChanged(): {}", s.toString());
            }

            removeTextChangedListener(this);

            String inputValue = s.toString();

            // A lone minus sign is left as typed
            if (!inputValue.equals("-")) {
                // A minus sign anywhere in the text makes the amount negative.
                boolean isNegative = false;

                if (inputValue.contains("-")) {
                    isNegative = true;
                }

                // Removes the symbol, separators, minus sign and decimal point and keeps only the
                // digits, e.g. '$1,234.5' becomes '12345'.
                String filteredString = inputValue.replaceAll("[^\\d]", "");

                if (filteredString.length() > 0) {
                    BigDecimal parsed = new BigDecimal(filteredString);
                    // The typed digits fill the value from the smallest fraction digit, e.g. "123" becomes "1.23"
                    parsed = parsed.movePointLeft(fractionDigits);

                    if (isNegative) {
                        parsed = parsed.negate();
                    }

                    String formatted = formatCurrency(parsed, formField, currencyFormat);

                    // Typing '-' then '0' gives 0.00, which negate leaves unsigned, so the format
                    // has no minus. '$-0.00' is built here so the sign survives the next
                    // keystroke, e.g. a following '5' yields '$-0.05'.
                    if (isNegative && !formatted.contains("-")) {
                        // Add the negative sign after the currency symbol
                        formatted = new StringBuilder(formatted.substring(0, currencySymbolLength))
                                .append('-')
                                .append(formatted.substring(currencySymbolLength)).toString();
                    }

                    setText(formatted);

                    // Place the cursor after the number part
                    if (!Character.isDigit(formatted.charAt(formatted.length() - 1))) {
                        // Walks from the start over digits, commas and periods and puts the cursor
                        // at the first other character; when the text ends in a digit, the cursor
                        // goes to the end instead.
                        int i = 0;

                        while (i < formatted.length()) {
                            char ch = formatted.charAt(i);

                            if (Character.isDigit(ch) || ch == ',' || ch == '.') {
                                i++;
                            } else {
                                break;
                            }
                        }

                        setSelection(i);
                    } else {
                        setSelection(formatted.length());
                    }

                    // The stored value is the BigDecimal, e.g. -123.45, not the formatted text.
                    formFieldData.setValue(parsed);
                } else {
                    // This handles deleting the entire value via backspace or overwriting the entire value by selecting
                    // it and then typing over it
                    formFieldData.setValue(null);
                }
            }

            addTextChangedListener(this);
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    private InputFilter currencyInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // For calculation fields the check runs on the incoming text, since setText passes the
            // whole new string through the filters as source. E.g. '$123,456,789,012.34' has 14
            // digits, 12 of them before the point with 2 fraction digits, which is over the limit
            // of 10, so the field is cleared.
            if (formField.isCalculationField()) {
                String currentValue = source.toString().replaceAll("[^\\d]", "");

                if (currentValue.length() - fractionDigits > MAX_INTEGER_PART_LEN) {
                    // Remove the value and show an error
                    setText("");
                    setHint(R.string.value_max2);
                    formFieldData.setValue(null);

                    if (!Utilities.isToastShown(ooRangeToast)) {
                        ooRangeToast = Utilities.showMessage(context, getResources().getString(R.string.value_max2));
                    }

                    // Returning an empty string drops the incoming text; returning null below
                    // accepts it unchanged.
                    return "";
                } else {
                    setHint(R.string.result);
                }
            } else {
                // Editable fields count the digits already present. With 2 fraction digits, 12
                // existing digits mean 10 before the point, so any further input except a minus
                // sign is refused.
                String originalString = dest.toString();
                // Ignore the negative symbol
                originalString = originalString.replaceAll("-", "");
                originalString = originalString.replaceAll("[^\\d]", "");

                String inputValue = source.toString();

                // A minus sign is always accepted; other input is rejected once the integer part is full
                if (!inputValue.equals("-") && originalString.length() - fractionDigits >= MAX_INTEGER_PART_LEN) {
                    return "";
                }
            }

            return null;
        }
    };

    /**
     * Formats with the given format, or a freshly built one when it is null, and makes sure the
     * text starts with the field's currency symbol. Otherwise everything before the first digit, a
     * minus sign included, is replaced by the symbol; text with no digit is returned as formatted.
     */
    public static String formatCurrency(Object value, FormField formField, NumberFormat numberFormat) {
        if (numberFormat == null) {
            numberFormat = CustomCurrencyField.getCurrencyFormat(formField);
        }

        String formatted = numberFormat.format(value);

        String currencySymbol = formField.getCurrency().getCurrencySymbol();

        if (formatted.startsWith(currencySymbol)) {
            return formatted;
        }

        // Replace whatever precedes the first digit with the currency symbol
        int targetLen = formatted.length();

        for (int charToBeInspected = 0; charToBeInspected < targetLen; charToBeInspected++) {
            if (Character.isDigit(formatted.charAt(charToBeInspected))) {
                return currencySymbol + formatted.substring(charToBeInspected);
            }
        }

        return formatted;
    }

    /**
     * Tries the field's currency format first, which expects the symbol. It then tries a plain
     * '#.00' decimal format with the symbols of the English locale for the currency's country, so
     * e.g. '12.50' parses on the second try. Returns null when both attempts fail.
     */
    public static Number parseCurrency(String value, FormField formField) {
        Number parsedCurrency;

        Log.debug("parseCurrency(): value={}", value);

        NumberFormat numberFormat;
        numberFormat = getCurrencyFormat(formField);

        try {
            parsedCurrency = numberFormat.parse(value);
        } catch (ParseException e) {
            Log.debug("parseCurrency(): Failed to parse currency with currency symbol - ", e);

            try {
                String isoCurrencyCode = formField.getCurrency().getISOCode();
                String countryCode;

                if (isoCurrencyCode.length() >= 2) {
                    // The first two characters are the ISO-3166 two-letter uppercase country code
                    countryCode = isoCurrencyCode.substring(0, 2);
                } else {
                    // Ideally, we shouldn't be getting here
                    countryCode = Locale.US.getCountry();
                }

                // Retry as a plain number without the currency symbol
                Locale customCurrencyFieldLocale = new Locale(Locale.ENGLISH.getLanguage(), countryCode);
                DecimalFormat decimalFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(customCurrencyFieldLocale));
                parsedCurrency = decimalFormat.parse(value);
            } catch (ParseException ex) {
                Log.debug("parseCurrency(): Failed to parse currency without currency symbol - ", ex);

                parsedCurrency = null;
            }
        }

        return parsedCurrency;
    }

    /**
     * Shows a computed value. String values are ignored, BigInteger values are converted, and any
     * other value is treated as a BigDecimal.
     */
    public void setCalcValue(Object value) {
        if (!(value instanceof String)) {
            // The text change listener is not needed while the value is set programmatically.
            removeTextChangedListener(currencyTextWatcher);

            // RoundingMode.DOWN cuts toward zero, so with 2 fraction digits 12.349 becomes 12.34
            // and -12.349 becomes -12.34.
            BigDecimal asBigDecimal;

            if (value instanceof BigInteger) {
                asBigDecimal = new BigDecimal((BigInteger) value);
            } else {
                asBigDecimal = (BigDecimal) value;
            }

            // Truncate the value to the currency's fraction digits
            asBigDecimal = asBigDecimal.setScale(fractionDigits, RoundingMode.DOWN);
            // Set the scaled value in the form field
            formFieldData.setValue(asBigDecimal);
            setText(formatCurrency(asBigDecimal, formField, currencyFormat));

            // Once the stored value changes, dependent condition fields are refreshed. Calculation
            // updates are triggered only when this field is not itself a calculation field.
            calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);

            if (!formField.isCalculationField()) {
                calcCondFieldsUpdateListener.updateCalculationFields(formField, 0);
            }

            addTextChangedListener(currencyTextWatcher);
        }
    }
}
