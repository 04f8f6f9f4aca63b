/*
 * Shows a user name field, pre-filled from DataAccess, with Continue and Cancel buttons. Continue
 * with a non-empty name hides the keyboard, shows a progress dialog and sends the reset request
 * through TransportManager's CAB API client. An error closes the progress dialog and shows the
 * error text. Success closes it, sets resetComplete and swaps the form for the success views.
 * Cancel and the success button return control to the host through MainActivityInterface.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

/**
 * Asks the server to reset the password of a user name. On success the form is replaced by the
 * success instructions. The host activity must implement MainActivityInterface.
 */
public class ResetPasswordFragment extends BaseFragment {
    private MainActivityInterface fragmentInterface;
    private Activity activity;
    /**
     * This and the next two views are re-bound on each onCreateView, so showResetComplete always
     * acts on the current view hierarchy.
     */
    private View form;
    private View successInstructions;
    private View buttonSuccess;
    /**
     * Kept by the retained instance, so a recreated view still shows the success state.
     */
    private boolean resetComplete;

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    private void resetPassword(String userName) {
        showProgressDialog();
        TransportManager.getInstance().getCabApiClient().resetPassword(userName, "ResetPassword", new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                closeProgressDialog();
                Utilities.showMessage(activity, error.toString());
            }

            @Override
            public void onRequestProgress(String message) {
            }

            @Override
            public void onRequestSuccess(Object response) {
                closeProgressDialog();
                // The flag is set before the views change, so a view recreated later still
                // restores the success state in onCreateView.
                resetComplete = true;
                showResetComplete();
            }
        });
    }

    private void showResetComplete() {
        form.setVisibility(View.GONE);
        successInstructions.setVisibility(View.VISIBLE);
        buttonSuccess.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With a retained instance this runs again for every new host, so activity and
        // fragmentInterface always point at the current one.
        this.activity = activity;
        fragmentInterface = (MainActivityInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance outlives activity recreation, so a running request still reaches it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        view.findViewById(R.id.reset_password_fragment_layout).setBackgroundDrawable(Utilities.getGradientBackgroundDrawable(activity));

        form = view.findViewById(R.id.reset_password_container);
        successInstructions = view.findViewById(R.id.reset_password_success_instructions);
        buttonSuccess = view.findViewById(R.id.button_success);

        final EditText userName = view.findViewById(R.id.reset_password_username);
        userName.setText(DataAccess.getInstance().getUserName());

        view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = userName.getText().toString();
                // Only an empty name is rejected; a name of spaces alone is still sent.
                if (name.length() < 1) {
                    Utilities.showMessage(activity, getString(R.string.uname_toast));
                    userName.requestFocus();
                } else {
                    Utilities.hideKeyboard(activity, v);
                    resetPassword(name);
                }
            }
        });

        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.hideKeyboard(activity, v);
                fragmentInterface.onResetPasswordCancelled();
            }
        });

        buttonSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentInterface.onResetPasswordComplete();
            }
        });

        // A recreated view starts out showing the form, so a reset that already succeeded is shown
        // again from the retained flag.
        if (resetComplete) {
            showResetComplete();
        }

        return view;
    }
}
