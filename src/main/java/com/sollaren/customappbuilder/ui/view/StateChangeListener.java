package com.sollaren.customappbuilder.ui.view;

import android.app.Dialog;

/**
 * Told by the field views when their transient state or open dialog changes, so the form can
 * keep it across recreation.
 */
public interface StateChangeListener {
    void onDialogStateChange(Dialog dialog);

    void onStateChange(Object state);
}
