package com.sollaren.customappbuilder.ui.fragment;

import com.sollaren.customappbuilder.models.FormField;

/**
 * Told by the field views when a field's value changes, so dependent calculated and conditional
 * fields are updated.
 */
public interface CalcCondFieldsUpdateListner {
    void updateCalculationFields(FormField formField, int recursionLevel);

    void updateConditionFields(FormField formField, int recursionLevel, boolean forceUpdate);
}
