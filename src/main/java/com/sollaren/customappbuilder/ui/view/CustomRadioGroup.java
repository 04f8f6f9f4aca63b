/*
 * A vertical radio group built from a FormField. It adds one button per lookup entry, showing the
 * value and tagged with the key, or, when there are no lookup values, one button per plain value,
 * tagged with the value itself. The button whose tag equals the string form of the initial value
 * is checked as it is added. The change listener is attached before any button is added, so that
 * initial check also reaches it.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.federal.R;

import java.util.List;
import java.util.Map;

public class CustomRadioGroup extends RadioGroup
{
    private Context context;

    private FormField field;

    private OnCheckedChangeListener oncheckedChangeListener;

    /**
     * Compared against button tags; null means no button starts checked.
     */
    private String checked;

    public CustomRadioGroup(Context context)
    {
        super(context);
    }

    public CustomRadioGroup(Context context, FormField field, OnCheckedChangeListener oncheckedChangeListener, Object value)
    {
        super(context);
        this.context = context;
        this.field = field;
        this.oncheckedChangeListener = oncheckedChangeListener;
        if (value != null) {
            // Example: an Integer 1 becomes "1", which checks the lookup button whose key is "1".
            this.checked = value.toString();
        }
        init();
    }

    private void addRadioButtonsFromLookupValues(Map<String, String> values)
    {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setTextColor(context.getResources().getColor(R.color.black_80));
            radioButton.setText(entry.getValue());
            String tag = entry.getKey();
            radioButton.setTag(tag);
            addView(radioButton);
            // check needs the button's id, which RadioGroup assigns to children without one when
            // they are added, so addView must come first.
            if (checked != null && checked.equals(tag)) {
                check(radioButton.getId());
            }
        }
    }

    private void addRadioButtonsFromValues(List<String> values)
    {
        for (String value : values) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setTextColor(context.getResources().getColor(R.color.black_80));
            radioButton.setText(value);
            radioButton.setTag(value);
            addView(radioButton);
            if (checked != null && value.equals(checked)) {
                check(radioButton.getId());
            }
        }
    }

    private void init()
    {
        setOrientation(VERTICAL);
        setOnCheckedChangeListener(oncheckedChangeListener);
        // Lookup values take priority over plain values; with neither, the group stays empty.
        if (field.getLookupValues() != null) {
            addRadioButtonsFromLookupValues(field.getLookupValues());
        }  else if (field.getValues() != null) {
            addRadioButtonsFromValues(field.getValues());
        }
    }
}
