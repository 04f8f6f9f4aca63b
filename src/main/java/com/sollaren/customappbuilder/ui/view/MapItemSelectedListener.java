package com.sollaren.customappbuilder.ui.view;

import android.view.View;

/**
 * Told by CustomDropDown when an item of its value map is selected.
 */
public interface MapItemSelectedListener {
    void onMapItemSelected(View v, String selectedValue);
}
