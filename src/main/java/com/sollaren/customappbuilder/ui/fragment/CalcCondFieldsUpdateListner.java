package com.sollaren.customappbuilder.ui.fragment;

import com.sollaren.customappbuilder.models.FormField;

/**
 * Told when a field value changed, so the conditions and calculations that reference it are
 * evaluated again.
 */
public interface CalcCondFieldsUpdateListner {

    void updateConditionFields(FormField formField, int recursionLevel, boolean forceUpdate);

    void updateCalculationFields(FormField formField, int recursionLevel);
}
