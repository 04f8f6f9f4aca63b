/*
 * Shows a dialog summarising how many orders a push added, updated or removed, and offers to open
 * them. newInstance records in the arguments whether any visible screen cannot save its work. In
 * that case the dialog has only an OK button. Otherwise a View button saves work through a
 * broadcast, finishes the visible screen unless it is MainActivity, and starts OrderActivity. Deep
 * links are set to DISABLE in onCreate and back to ALLOW in onDestroy, covering the dialog's whole
 * lifetime.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.federal.R;

import java.util.Locale;

public class OrderPushDialogFragment extends DialogFragment {

    /**
     * Argument keys; both values are stored by newInstance and read back in onCreateView.
     */
    private static final String ORDER_JOB_INFO       = "order_job_info";
    private static final String SHOW_OK_BUTTON       = "show_ok_button";
    public static final String  TAG                  = OrderPushDialogFragment.class.getCanonicalName();

    private Context context;
    private Resources res;

    public static OrderPushDialogFragment newInstance(OrderJobInfo jobInfo) {
        OrderPushDialogFragment instance = new OrderPushDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(ORDER_JOB_INFO, jobInfo);
        // The save-work check is taken once, when the dialog is created, and kept in the arguments
        // so that a recreated dialog shows the same buttons.
        args.putBoolean(SHOW_OK_BUTTON, AppVisibilityMonitor.getInstance().anyVisibleScreenCannotSaveWork());
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        res = activity.getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so a back press or an outside tap does not close it; only the buttons
        // dismiss it.
        setCancelable(false);
        // Paired with the ALLOW call in onDestroy.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_order_push, null, false);
        // A window feature must be requested before the dialog's content is set, which is why it
        // is done here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        final OrderJobInfo orderJobInfo = (OrderJobInfo) args.getSerializable(ORDER_JOB_INFO);
        boolean showOkButton = args.getBoolean(SHOW_OK_BUTTON);

        TextView labelNew = (TextView) rootView.findViewById(R.id.order_push_label_new);
        TextView labelUpdated = (TextView) rootView.findViewById(R.id.order_push_label_updated);
        TextView labelRemoved = (TextView) rootView.findViewById(R.id.order_push_label_removed);

        // Fill the labels with the counters info.
        if (orderJobInfo.getNewCount() > 0)
            labelNew.setText(
                    String.format(Locale.US, res.getString(R.string.order_push_new),
                            orderJobInfo.getNewCount()));
        else
            labelNew.setVisibility(View.GONE);

        // Each label is shown only for a positive count: for example, an updated count of 2 fills
        // the formatted string with 2, while 0 hides the label with GONE. Locale.US keeps the
        // digits in ASCII form.
        if (orderJobInfo.getUpdatedCount() > 0)
            labelUpdated.setText(
                    String.format(Locale.US, res.getString(R.string.order_push_updated),
                            orderJobInfo.getUpdatedCount()));
        else
            labelUpdated.setVisibility(View.GONE);

        if (orderJobInfo.getRemovedCount() > 0)
            labelRemoved.setText(
                    String.format(Locale.US, res.getString(R.string.order_push_removed),
                            orderJobInfo.getRemovedCount()));
        else
            labelRemoved.setVisibility(View.GONE);

        TextView buttonView = (TextView) rootView.findViewById(R.id.order_push_button_view);
        TextView buttonIgnore = (TextView) rootView.findViewById(R.id.order_push_button_ignore);
        ViewGroup buttonDivider = (ViewGroup) rootView.findViewById(R.id.order_push_button_divider);

        TextView viewNote1 = (TextView) rootView.findViewById(R.id.order_push_view_note1);
        TextView viewNote2 = (TextView) rootView.findViewById(R.id.order_push_view_note2);
        View bottomDivider = rootView.findViewById(R.id.order_push_bottom_divider);

        View.OnClickListener clickListener;

        // OK mode hides the View button, its divider, both notes and the bottom divider, and
        // relabels Ignore as OK, so closing the dialog is the only action.
        if (showOkButton) {
            buttonView.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
            viewNote1.setVisibility(View.GONE);
            viewNote2.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
            buttonIgnore.setText(R.string.ok);
        } else {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppVisibilityMonitor monitor = AppVisibilityMonitor.getInstance();

                    // Ask the visible screens to save their work
                    if (monitor.anyVisibleScreenCanSaveWork()) {
                        // The broadcast is only sent when some visible screen reports that it can
                        // save work.
                        Broadcast.send("com.sollaren.customappbuilder.broadcast.SAVE_WORK");
                    }

                    // Finish the visible screen unless it is MainActivity
                    if (!monitor.isActivityVisible(MainActivity.class)) {
                        monitor.getVisibleActivity().finish();
                    }

                    Intent intent = new Intent(context, OrderActivity.class);
                    // If the view button was clicked, pass the current selected job Id
                    long orderJobId = orderJobInfo.getOrderJobId();
                    // -1 marks no specific job; OrderActivity then starts without an order_job_id
                    // extra.
                    if (orderJobId != -1) {
                        intent.putExtra("order_job_id", orderJobId);
                    }
                    context.startActivity(intent);
                    // Close the dialog
                    dismiss();
                }
            };

            buttonView.setOnClickListener(clickListener);
        }

        // Ignore, or OK in OK mode, only dismisses the dialog.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close the dialog
                dismiss();
            }
        };

        buttonIgnore.setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores deep link handling once the dialog is destroyed, whichever button closed it.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }
}
