/*
 * Shows EULA text in a dialog without a title and works in two modes, chosen by the
 * displayOkButton argument. In acceptance mode, the dialog cannot be cancelled, and Accept or
 * Reject dismiss it and tell the hosting activity, which must implement MainActivityInterface,
 * passing the accepted EULA version on Accept. In view-only mode, Accept and Reject are hidden,
 * and an OK button just dismisses the dialog.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.federal.R;

public class EulaDialogFragment extends BaseDialogFragment
{
	public static final String EULA_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment";
    private static final String EULA = "eula";
    private static final String DISPLAY_OK_BUTTON = "display_ok_button";

    /**
     * The Eula travels as a Serializable in the arguments, so a recreated fragment gets the same
     * text and version back.
     */
    public static EulaDialogFragment newInstance(Eula eula, boolean displayOkButton) {

        EulaDialogFragment fragment = new EulaDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(EULA, eula);
        args.putBoolean(DISPLAY_OK_BUTTON, displayOkButton);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_eula, null, false);

        // requestFeature must be called before the window's content is set, which is why it is
        // called here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        final Eula eula = (Eula) args.getSerializable(EULA);
        boolean displayOkButton = args.getBoolean(DISPLAY_OK_BUTTON);

        ((TextView)view.findViewById(R.id.eula_content)).setText(eula.getContent());

        final Button accept = (Button) view.findViewById(R.id.eula_button_accept);
        Button reject = (Button) view.findViewById(R.id.eula_button_reject);
        Button okay = (Button) view.findViewById(R.id.eula_button_ok);

        if (!displayOkButton) {
            // Not cancelable, so Back and taps outside the dialog do nothing and the user must
            // choose Accept or Reject.
            setCancelable(false);
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the activity is notified. The callback still uses
                    // getActivity() from the fragment.
                    dismiss();
                    ((MainActivityInterface)getActivity()).onEulaAccepted(eula.getEULAVersion());
                }
            });

            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    ((MainActivityInterface)getActivity()).onEulaRejected();
                }
            });
        } else {
            // In view-only mode, no acceptance callback is ever sent.
            accept.setVisibility(View.GONE);
            reject.setVisibility(View.GONE);
            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            okay.setVisibility(View.VISIBLE);
        }

        return view;
    }

}
