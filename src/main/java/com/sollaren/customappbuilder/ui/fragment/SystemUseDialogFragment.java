/*
 * Shows a fixed layout in a plain AlertDialog whose only button, OK, just closes it; newInstance
 * takes no arguments because nothing in the dialog varies.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.sollaren.federal.R;

/**
 * Shows the full system use notification that secure builds summarise on the login screen.
 */
public class SystemUseDialogFragment extends BaseDialogFragment {

    public static SystemUseDialogFragment newInstance() {
        return new SystemUseDialogFragment();
    }

    /**
     * A dialog's content view has no parent to inflate against, so the null root is expected here.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_system_use, null))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
