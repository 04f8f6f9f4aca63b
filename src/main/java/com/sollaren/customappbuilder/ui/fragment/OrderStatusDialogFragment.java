/*
 * Lets the user pick the next status for a single order job. The job id travels in the arguments,
 * and onCreateView loads the job and the statuses allowed after its current one from DataAccess
 * and lists them. A tapped row is only remembered until Save, which dismisses the dialog and hands
 * the job id and chosen status to the host activity through OrderActivityListener. Cancel
 * dismisses and reports onStatusCancelled. The host activity must implement that interface.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomSimpleListAdapter;
import com.sollaren.federal.R;

import java.util.List;

public class OrderStatusDialogFragment extends BaseDialogFragment {

    private static final String ORDER_JOB_ID = "order_job_id";
    public static final String  ORDER_STATUS_DIALOG_FRAGMENT_TAG=
        OrderStatusDialogFragment.class.getCanonicalName(); 

    private ListView      listView;
    /**
     * Null until a row is tapped; Save refuses to continue while it is null.
     */
    private OrderStatus   selectedOrderStatus;

    public static OrderStatusDialogFragment newInstance(long orderJobId) {
        OrderStatusDialogFragment instance = new OrderStatusDialogFragment();

        Bundle args = new Bundle();
        args.putLong(ORDER_JOB_ID, orderJobId);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_order_status, null, false);
        listView = (ListView) rootView.findViewById(R.id.order_status_list);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        final long orderJobId = args.getLong(ORDER_JOB_ID);

        // Not cancelable, so the user closes the dialog only with Save or Cancel.
        setCancelable(false);

        TextView statusLabel = (TextView) rootView.findViewById(R.id.order_status_label);
        TextView status = (TextView) rootView.findViewById(R.id.order_status_value);

        IDataAccess da = DataAccess.getInstance();
        OrderJob orderJob = da.getOrderJob(orderJobId);

        statusLabel.setText(R.string.current_status);
        status.setText(orderJob.getStatusLabel());

        // The offered statuses depend on both the order's definition and its current status.
        List<OrderStatus> statusList = da.getNextOrderStatusList(orderJob.getOrderDefinitionId(),
                orderJob.getStatus());

        final CustomSimpleListAdapter adapter = new CustomSimpleListAdapter<OrderStatus>(getActivity(), statusList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedOrderStatus = (OrderStatus) listView.getItemAtPosition(position);
                // A tap only marks the row and records the choice; a later tap replaces it, and
                // nothing is reported until Save is pressed.
                adapter.setSelectedIndex(position);
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.order_status_list_button_cancel);
        // Dismisses first, then reports the cancellation to the host activity.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close the dialog
                dismiss();
                ((OrderActivityListener) getActivity()).onStatusCancelled();
            }
        });

        Button saveButton = (Button) rootView.findViewById(R.id.order_status_list_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedOrderStatus != null) {
                    // Close the dialog
                    dismiss();
                    ((OrderActivityListener) getActivity()).onStatusSelected(orderJobId,
                            selectedOrderStatus);
                } else {
                    // With no row chosen, Save shows a message and leaves the dialog open.
                    Toast.makeText(getActivity(), R.string.no_status_selected, Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }
}
