/*
 * Turns a field's stored value into display text, with the branch chosen by the field's control
 * type. getInstance builds one shared formatter from the application context, and the constructor
 * takes the short date, date-time and time formats at that point. Date and time values go to
 * formatDateTime, which parses the stored text with up to three fixed parsers and prints it with
 * the formatter that matches the field's date-time format. Lookup-based types show captions from
 * the field's lookup map.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Turns a field's stored value into display text, the way the form preview writes it: phone
 * numbers and currency formatted, dates and times in the short local format, and choice values
 * shown by their lookup captions.
 */
public class FormFieldDataFormatter {

    /**
     * The one shared instance; it is only created inside the synchronized getInstance.
     */
    private static FormFieldDataFormatter instance;

    /**
     * These three parse stored text; the three below format text for display.
     */
    private DateTimeFormatter dateTimeFormatterISONoTz = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    private DateTimeFormatter dateTimeFormatterISO = ISODateTimeFormat.dateTimeNoMillis();
    private DateTimeFormatter timeFormatter24 = DateTimeFormat.forPattern("HH:mm:ss");
    private DateTimeFormatter dateFormatter;
    private DateTimeFormatter dateTimeFormatter;
    private DateTimeFormatter timeFormatter;

    private FormFieldDataFormatter(Context context) {
        dateFormatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(context);
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);
        timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
    }

    public static synchronized FormFieldDataFormatter getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the shared instance does not keep an activity
            // alive.
            instance = new FormFieldDataFormatter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stored dates are ISO text without a zone, ISO with an offset, or a bare 24-hour time, tried
     * in that order.
     */
    private String formatDateTime(FormField formField, String value) {
        DateTimeFormatter formatter;
        // Time fields print only the time, Date fields only the date, and every other format
        // prints both.
        switch (formField.getDateTimeFormat()) {
            case Time:
                formatter = timeFormatter;
                break;
            case Date:
                formatter = dateFormatter;
                break;
            default:
                formatter = dateTimeFormatter;
                break;
        }

        DateTime dateTime;
        // A value such as 14:30:00 fails both ISO parsers and is read as a time of day; if all
        // three parsers fail, the last IllegalArgumentException reaches the caller.
        try {
            dateTime = dateTimeFormatterISONoTz.parseDateTime(value);
        } catch (IllegalArgumentException e) {
            try {
                dateTime = dateTimeFormatterISO.parseDateTime(value);
            } catch (IllegalArgumentException e2) {
                dateTime = timeFormatter24.parseDateTime(value);
            }
        }
        // Printing from millis shows the instant in the formatter's zone, so an offset value
        // appears in local time.
        return formatter.print(dateTime.getMillis());
    }

    /**
     * The number format is passed on to currency formatting; null uses the field's own currency
     * format. calcFields does not change the text.
     */
    public String getFormattedValue(FormField formField, FormFieldData formFieldData, NumberFormat numberFormat, boolean calcFields) {
        // Most branches use this single value; CheckBox and Email read the getValues list instead.
        Object value = formFieldData.getValue();
        Map<String, String> lookupValues = formField.getLookupValues();

        switch (formField.getControlType()) {
            case Phone:
                if (value == null) {
                    return "";
                }
                switch (formField.getPhoneFormat()) {
                    case US:
                        // US numbers go through the platform's phone formatting; every other phone
                        // format is shown as stored.
                        return PhoneNumberUtils.formatNumber(String.valueOf(value));
                    default:
                        return String.valueOf(value);
                }
            case Number:
                switch (formField.getDataType()) {
                    case Currency:
                        // Currency text is built by CustomCurrencyField with the given number
                        // format.
                        return CustomCurrencyField.formatCurrency(value, formField, numberFormat);
                    default:
                        return value != null ? String.valueOf(value) : "";
                }
            case DateTime:
                return value != null ? formatDateTime(formField, String.valueOf(value)) : "";
            case RadioButton:
            case StaticDropDown:
                // Static choices are looked up by the value's text.
                return lookupValues != null ? lookupValues.get(String.valueOf(value)) : String.valueOf(value);
            // Dynamic choices use the raw value as the map key; a value missing from the map gives
            // null, not an empty string.
            case DynamicDropDown:
                return lookupValues != null ? lookupValues.get(value) : String.valueOf(value);
            case CheckBox:
                // Each checked value becomes its caption, one per line: values a and b with
                // captions A and B give "A\nB".
                List<String> captions = new ArrayList<>();
                for (Object o : formFieldData.getValues()) {
                    captions.add(lookupValues != null ? lookupValues.get(o) : String.valueOf(o));
                }
                return TextUtils.join("\n", captions);
            case Email:
                // Multiple addresses are joined with "; "; a single address falls back to the
                // plain value.
                if (formFieldData.getValues() != null) {
                    return TextUtils.join("; ", formFieldData.getValues());
                }
                return value != null ? String.valueOf(value) : "";
            case Scan:
                // The value must be a FormFieldScanData, and its scan text is shown.
                return ((FormFieldScanData) value).getScanValue();
            default:
                return value != null ? String.valueOf(value) : "";
        }
    }
}
