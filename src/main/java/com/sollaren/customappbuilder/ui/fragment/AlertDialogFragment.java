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
import androidx.fragment.app.FragmentActivity;

import com.sollaren.federal.R;

/**
 * A single-button alert. OK reports dialogDismissed with the dialog id and two caller-chosen long
 * tags. Back press and outside touches never close it.
 */
public class AlertDialogFragment extends BaseDialogFragment {
    public static final String ALERT_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment";
    private static final String BUTTON_ID = "button_id";
    private static final String DIALOG_ID = "dialog_id";
    private static final String MESSAGE = "message";
    private static final String MESSAGE_ID = "message_id";
    // Use these to store information that can be used to make our fragment work for multiple components.
    private static final String TAG1 = "tag1";
    private static final String TAG2 = "tag2";
    private Listener listener;

    /**
     * The message is given as a string resource id. The OK button keeps its label from the layout.
     */
    public static AlertDialogFragment newInstance(int dialogId, int messageId, long tag1, long tag2) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, messageId);
        args.putLong(TAG1, tag1);
        args.putLong(TAG2, tag2);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The OK button's text is replaced by the buttonId string resource.
     */
    public static AlertDialogFragment newInstance(int dialogId, int messageId, int buttonId, long tag1, long tag2) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, messageId);
        args.putInt(BUTTON_ID, buttonId);
        args.putLong(TAG1, tag1);
        args.putLong(TAG2, tag2);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The message must be non-empty. An empty one makes onCreateDialog fall back to MESSAGE_ID,
     * which this factory never sets.
     */
    public static AlertDialogFragment newInstance(int dialogId, String message, int buttonId, long tag1, long tag2) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(MESSAGE, message);
        args.putInt(BUTTON_ID, buttonId);
        args.putLong(TAG1, tag1);
        args.putLong(TAG2, tag2);
        fragment.setArguments(args);

        return fragment;
    }

    public static AlertDialogFragment newInstance(int dialogId, String message, long tag1, long tag2) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(MESSAGE, message);
        args.putLong(TAG1, tag1);
        args.putLong(TAG2, tag2);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // First lets see if we have a target fragment. The parent fragment could also implement Listener.
        Fragment parentFragment = getTargetFragment();
        // A target fragment takes priority over the host activity. If neither implements Listener,
        // listener stays null and OK only dismisses.
        if ((parentFragment != null) && (parentFragment instanceof Listener)) {
            // It must be that our parent created us and expects a callback when we finish.
            this.listener = (Listener) parentFragment;
        } else {
            // Either we don't have a parent fragment or we do, but it does not implement the callback.
            // In either case, we must have been created by an activity.
            FragmentActivity activity = getActivity();
            if ((activity != null) && (activity instanceof Listener)) {
                this.listener = (Listener) activity;
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceBundle) {
        final Bundle bundle = getArguments();
        final int dialogId = bundle.getInt(DIALOG_ID);
        final int messageId = bundle.getInt(MESSAGE_ID);
        final String message = bundle.getString(MESSAGE);
        final long tag1 = bundle.getLong(TAG1);
        final long tag2 = bundle.getLong(TAG2);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.dialog_fragment_alert, null);
        TextView message_view = layout.findViewById(R.id.message);

        TextView okButton = layout.findViewById(R.id.buttonOK);
        // This uses containsKey because getInt returns 0 for a missing key, and 0 is not a string
        // resource.
        if (bundle.containsKey(BUTTON_ID)) {
            okButton.setText(bundle.getInt(BUTTON_ID));
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call back to our parent class. It may be another fragment or it may be an activity.
                if (AlertDialogFragment.this.listener != null) {
                    // The callback runs before dismiss, so the listener still sees the dialog as
                    // open.
                    AlertDialogFragment.this.listener.dialogDismissed(dialogId, tag1, tag2);
                }
                getDialog().dismiss();
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // A non-empty message string takes precedence over messageId.
        if (TextUtils.isEmpty(message)) {
            message_view.setText(getResources().getString(messageId));
        } else {
            message_view.setText(message);
        }
        alert.setView(layout);
        Dialog dialog = alert.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The fragment-level flag is applied to the dialog after onCreateDialog returns. It must
        // also be false, or a back press would close the dialog without any callback.
        setCancelable(false);

        return dialog;
    }

    /*
        An interface which allows fragments or activities that host this fragment to implement the following:
            dialogDismissed(value), which lets them know when the dialog was dismissed.
    */
    public interface Listener {
        void dialogDismissed(int dialogId, long tag1, long tag2);
    }
}
