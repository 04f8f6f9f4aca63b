/*
 * Inflates the privacy layout as the dialog's content, removes the dialog window's title bar and
 * makes the OK button dismiss the fragment.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.sollaren.federal.R;

/**
 * Shows the privacy statement with an OK button, as EulaDialogFragment shows the EULA.
 */
public class PrivacyDialogFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_privacy, container, false);

        // This must run before the dialog's content is set, which DialogFragment does after
        // onCreateView returns; later, the window refuses the feature.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        view.findViewById(R.id.privacy_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
