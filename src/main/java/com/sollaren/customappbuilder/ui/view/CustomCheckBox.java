/*
 * Builds a vertical list of check boxes for a form field's choices and reports the full set of
 * checked keys after each change. Choices come from the field's lookup map, with the key as tag
 * and the value as label. When that map is null they come from the plain value list, where each
 * string serves as both. Boxes whose key is among the saved values start checked, and a flag keeps
 * notifications silent while the boxes are built.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomCheckBox extends LinearLayout implements CheckBox.OnCheckedChangeListener {
    private Context context;
    private CheckChangedListener checkChangedListener;
    /**
     * Used only to pre-check boxes; the list is not updated as the user toggles them.
     */
    private List<Object> checkedValues;
    private int checkBoxColor;
    private boolean disableOnCheckedChange;

    public CustomCheckBox(Context context) {
        super(context);
    }

    public CustomCheckBox(Context context, FormField field, CheckChangedListener checkChangedListener, List<Object> savedValues) {
        super(context);

        this.context = context;
        this.checkChangedListener = checkChangedListener;
        this.checkedValues = savedValues;

        init(field);
    }

    private void init(FormField field) {
        // Suppress change notifications while the initial state is built
        disableOnCheckedChange = true;

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Resources resources = context.getResources();
        this.checkBoxColor = resources.getColor(R.color.black_80);

        // The lookup map takes priority; when both sources are null, no boxes are added.
        if (field.getLookupValues() != null) {
            addCheckboxesFromLookupValues(field.getLookupValues());
        } else if (field.getValues() != null) {
            addCheckboxesFromValues(field.getValues());
        }

        disableOnCheckedChange = false;
    }

    private void addCheckboxesFromLookupValues(Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            createCheckbox(e.getKey(), e.getValue());
        }
    }

    private void addCheckboxesFromValues(List<String> values) {
        for (String v : values) {
            createCheckbox(v, v);
        }
    }

    private void createCheckbox(String key, String caption) {
        CheckBox checkbox = new CheckBox(context);
        checkbox.setOnCheckedChangeListener(this);
        checkbox.setTextColor(checkBoxColor);
        checkbox.setText(caption);
        checkbox.setTag(key);

        // Matching uses contains on the key, so a saved value must equal the tag, e.g. the lookup
        // key rather than its label.
        if (checkedValues != null && checkedValues.contains(key)) {
            checkbox.setChecked(true);
        }

        addView(checkbox);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Rebuilds the whole selection each time instead of applying the single toggle. Every
        // checked child's tag is collected in child order, so the listener gets e.g. [a, c] when
        // the first and third boxes are checked, or an empty list when none are.
        if (!disableOnCheckedChange) {
            List<Object> propertyValue = new ArrayList<>();
            int count = getChildCount();

            for (int i = 0; i < count; i++) {
                // The cast holds because createCheckbox is the only place in this class that adds
                // child views.
                CheckBox child = (CheckBox) getChildAt(i);

                if (child.isChecked()) {
                    propertyValue.add(child.getTag());
                }
            }

            if (checkChangedListener != null) {
                checkChangedListener.onCheckedChange(buttonView, propertyValue);
            }
        }
    }

    public interface CheckChangedListener {
        void onCheckedChange(CompoundButton buttonView, List<Object> propertyValue);
    }
}
