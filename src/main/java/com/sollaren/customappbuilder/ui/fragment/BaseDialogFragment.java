package com.sollaren.customappbuilder.ui.fragment;

import androidx.fragment.app.DialogFragment;

import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;

/**
 * Base dialog fragment that, like BaseFragment, reports pause and resume to AppVisibilityMonitor.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onPause() {
        super.onPause();
        AppVisibilityMonitor.getInstance().onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppVisibilityMonitor.getInstance().onFragmentResume(this);
    }
}
