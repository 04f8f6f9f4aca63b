/*
 * Modal two-button confirmation dialog that returns the user's choice to a Listener. Four
 * factories store a dialog id, either a message string or a string resource id, optional button
 * label resource ids, and an optional Serializable tag in the arguments, and onCreateDialog reads
 * them back. onCreate picks the listener: the target fragment if it implements Listener, else the
 * host activity. Each button passes the dialog id and tag to the listener, then dismisses. Back
 * and outside touches are disabled, so only the buttons close it.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sollaren.federal.R;

import java.io.Serializable;

public class ConfirmDialogFragment extends BaseDialogFragment {
    /**
     * BaseFragment.showConfirmDialog shows the dialog under this tag.
     */
    public static final String CONFIRM_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment";
    private static final String DIALOG_ID = "dialog_id";
    private static final String MESSAGE = "message";
    private static final String MESSAGE_ID = "message_id";
    private static final String POSITIVE_BUTTON_ID = "positive_button_id";
    private static final String NEGATIVE_BUTTON_ID = "negative_button_id";
    private static final String TAG = "tag";
    /**
     * Set in onCreate; both button handlers call it without a null check, so a host or target that
     * listens is required.
     */
    private Listener listener;

    public static ConfirmDialogFragment newInstance(int dialogId, String message, int positiveButton, int negativeButton, Object object) {
        final ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_ID, dialogId);
        bundle.putString(MESSAGE, message);
        bundle.putInt(POSITIVE_BUTTON_ID, positiveButton);
        bundle.putInt(NEGATIVE_BUTTON_ID, negativeButton);
        if (object != null) {
            // A non-null tag must implement Serializable, otherwise this cast throws
            // ClassCastException; a null tag is not stored at all.
            bundle.putSerializable(TAG, (Serializable) object);
        }
        confirmDialogFragment.setArguments(bundle);

        return confirmDialogFragment;
    }

    /**
     * With no button ids stored, both buttons keep the labels from the layout.
     */
    public static ConfirmDialogFragment newInstance(int dialogId, String message, Object object) {
        final ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_ID, dialogId);
        bundle.putString(MESSAGE, message);
        if (object != null) {
            bundle.putSerializable(TAG, (Serializable) object);
        }
        confirmDialogFragment.setArguments(bundle);

        return confirmDialogFragment;
    }

    public static ConfirmDialogFragment newInstance(int dialogId, int messageId, int positiveButton, int negativeButton, Object object) {
        final ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_ID, dialogId);
        bundle.putInt(MESSAGE_ID, messageId);
        bundle.putInt(POSITIVE_BUTTON_ID, positiveButton);
        bundle.putInt(NEGATIVE_BUTTON_ID, negativeButton);
        if (object != null) {
            bundle.putSerializable(TAG, (Serializable) object);
        }
        confirmDialogFragment.setArguments(bundle);

        return confirmDialogFragment;
    }

    public static ConfirmDialogFragment newInstance(int dialogId, int messageId, Object object) {
        final ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_ID, dialogId);
        bundle.putInt(MESSAGE_ID, messageId);
        if (object != null) {
            bundle.putSerializable(TAG, (Serializable) object);
        }
        confirmDialogFragment.setArguments(bundle);

        return confirmDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        final Fragment parentFragment = getTargetFragment();
        if ((parentFragment != null) && (parentFragment instanceof Listener)) {
            listener = (Listener) parentFragment;
        } else {
            // An activity that does not implement Listener makes this cast throw
            // ClassCastException; if there is no activity, listener stays null.
            listener = (Listener) getActivity();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceBundle) {
        Bundle bundle = getArguments();
        final int dialogId = bundle.getInt(DIALOG_ID);
        // getInt yields 0 when the factory stored a message string instead of an id.
        final int messageId = bundle.getInt(MESSAGE_ID);
        final String message = bundle.getString(MESSAGE);
        Object object = null;
        // With no tag stored, the listener receives null as the tag.
        if (bundle.containsKey(TAG)) {
            object = bundle.getSerializable(TAG);
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.dialog_fragment_confirm, null);

        TextView message_view = layout.findViewById(R.id.message);

        TextView positiveButton = layout.findViewById(R.id.buttonPositive);
        if (bundle.containsKey(POSITIVE_BUTTON_ID)) {
            positiveButton.setText(bundle.getInt(POSITIVE_BUTTON_ID));
        }
        // Final copy so the anonymous click listeners can capture it.
        final Object tag = object;
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismissal, so the dialog is still showing while
                // the callback runs.
                listener.dialogPositive(dialogId, tag);
                getDialog().dismiss();
            }
        });

        TextView negativeButton = layout.findViewById(R.id.buttonNegative);
        if (bundle.containsKey(NEGATIVE_BUTTON_ID)) {
            negativeButton.setText(bundle.getInt(NEGATIVE_BUTTON_ID));
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.dialogNegative(dialogId, tag);
                getDialog().dismiss();
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // A non-empty message string wins; otherwise messageId is used, and if neither was stored
        // the id is 0 and getString throws Resources.NotFoundException.
        if (TextUtils.isEmpty(message)) {
            message_view.setText(getResources().getString(messageId));
        } else {
            message_view.setText(message);
        }

        alert.setView(layout);
        Dialog dialog = alert.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The fragment flag is set too, because the DialogFragment applies its own cancelable
        // value to the dialog when it is shown.
        setCancelable(false);

        return dialog;
    }

    /**
     * Hosts implement this to learn which button closed the dialog with the given id and tag.
     */
    public interface Listener {
        void dialogPositive(int dialogId, Object tag);

        void dialogNegative(int dialogId, Object tag);
    }
}
