/*
 * Shows a dialog with one text field whose hint comes from either a string or a string resource.
 * OK passes the dialog id and the typed text to the host activity through InputDialogInterface,
 * and Cancel passes the id alone. The dialog cannot be dismissed by back or by an outside touch.
 * Deep links are disabled from onCreate and set back to ALLOW in onDestroy.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.sollaren.customappbuilder.ui.activity.InputDialogInterface;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.federal.R;

/**
 * Dialog with a single text input, reporting the result to the hosting activity
 */
public class InputDialogFragment extends BaseDialogFragment {

    private static final String MESSAGE = "message";
    private static final String MESSAGE_ID = "message_id";
    private static final String DIALOG_ID = "dialog_id";

    public static final String INPUT_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.InputDialogFragment";

    public InputDialogFragment() {

    }

    /**
     * Stores the hint as plain text; MESSAGE_ID stays unset, so it reads as 0 later.
     */
    public static InputDialogFragment newInstance(int dialogId, String message) {

        InputDialogFragment frag = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Stores the hint as a resource id; MESSAGE stays unset, so it reads as null later.
     */
    public static InputDialogFragment newInstance(int dialogId, int message) {

        InputDialogFragment frag = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        final int dialogId = args.getInt(DIALOG_ID);
        // getInt returns 0 for an absent key, which is how onCreateDialog tells the string variant
        // apart.
        final int messageId = args.getInt(MESSAGE_ID);
        final String message = args.getString(MESSAGE);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_single_input, null);

        final EditText editText = (EditText) dialogView.findViewById(R.id.fragment_dialog_input);

        // For newInstance(7, R.string.x), message is null and messageId is nonzero, so the
        // resource is used; for newInstance(7, "Name"), the text "Name" is used.
        if (TextUtils.isEmpty(message) && messageId != 0) {
            editText.setHint(messageId);
        } else {
            editText.setHint(message);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    // The host activity must implement InputDialogInterface; the text is passed as
                    // typed, and it may be empty.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ((InputDialogInterface) getActivity()).dialogOk(dialogId, editText.getText().toString());
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ((InputDialogInterface) getActivity()).dialogCancel(dialogId);
                    }
                });

        AlertDialog dialog = builder.create();

        // Both the fragment and the dialog are made non-cancelable, so only the two buttons close
        // it, and each of them reports to the activity.
        setCancelable(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // This sets ALLOW unconditionally, whatever the status was before onCreate.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }
}
