/*
 * Shows the details of one stored submission, found by the id passed to newInstance(long).
 * onAttach keeps the host activity, onCreate reads the id from the arguments, and onCreateView
 * loads the item. It then fills the header lines by module type, sets the sent data and, for
 * failed submissions, shows the status-check URL and error. If no item matches the id, it shows a
 * message, pops the back stack and returns no view.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivityInterface;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;

public class SubmissionHistoryReadFragment extends BaseFragment {
    private static final String ITEM_ID = "item_id";
    public static final String SUBMISSION_HISTORY_READ_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryReadFragment";
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can read resources from it.
     */
    private Context context;
    private long itemId;
    private SubmissionHistoryActivityInterface listener;
    private IDataAccess da;
    private Resources res;
    private DateTimeFormatter dateTimeFormatter;

    /**
     * Only this factory supplies the arguments that onCreate reads, so building the fragment any
     * other way leaves getArguments null.
     */
    public static SubmissionHistoryReadFragment newInstance(long itemId) {
        SubmissionHistoryReadFragment fragment = new SubmissionHistoryReadFragment();

        Bundle bundle = new Bundle();

        bundle.putLong(ITEM_ID, itemId);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        listener = (SubmissionHistoryActivityInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        da = DataAccess.getInstance();
        res = context.getResources();

        Bundle args = getArguments();
        // Reads the id without a default, so arguments must come from newInstance(long).
        itemId = args.getLong(ITEM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_submission_history_read, container, false);

        // The formatter is built per view creation from the current context, so date output
        // follows the device's locale settings.
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getFullDateShortTimeFormatter(requireContext());

        SubmissionHistoryItem item = da.getSubmissionHistoryItemById(itemId);

        // With no stored item there is nothing to show: the user sees an error, the fragment is
        // popped, and returning null leaves it without a view.
        if (item == null) {
            Utilities.showMessage(getActivity(), getString(R.string.submission_history_error));
            getFragmentManager().popBackStack();
            return null;
        }

        TextView lineOne = (TextView) rootView.findViewById(R.id.submission_history_read_line_one);
        TextView lineTwo = (TextView) rootView.findViewById(R.id.submission_history_read_line_two);
        TextView lineThree = (TextView) rootView.findViewById(R.id.submission_history_read_line_three);
        TextView lineFour = (TextView) rootView.findViewById(R.id.submission_history_read_line_four);
        TextView dataSent = (TextView) rootView.findViewById(R.id.submission_history_read_sent);

        ViewGroup separatorTwo = (ViewGroup) rootView.findViewById(R.id.submission_history_read_separator_2);
        TextView statusCheckUrl = (TextView) rootView.findViewById(R.id.submission_history_read_status_check_url);

        ViewGroup separatorThree = (ViewGroup) rootView.findViewById(R.id.submission_history_read_separator_3);
        TextView statusError = (TextView) rootView.findViewById(R.id.submission_history_read_status_error);

        // This local shadows the field of the same name; both come from the same context.
        Resources res = context.getResources();

        //Line One Set based on module type
        if(item.getModuleType() == ModuleType.Form) {
            // Form and TimeKeeping fill the lines the same way except for the first label: name on
            // line two, status time on line four, line three hidden.
            lineOne.setText(res.getString(R.string.form));
            lineTwo.setText(item.getName());
            lineFour.setText(dateTimeFormatter.print(item.getStatusTimestamp()));

            lineTwo.setVisibility(View.VISIBLE);
            lineThree.setVisibility(View.GONE);
        } else if (item.getModuleType() == ModuleType.TimeKeeping) {
            lineOne.setText(res.getString(R.string.timekeeping));
            lineTwo.setText(item.getName());
            lineFour.setText(dateTimeFormatter.print(item.getStatusTimestamp()));

            lineTwo.setVisibility(View.VISIBLE);
            lineThree.setVisibility(View.GONE);
        } else if (item.getModuleType() == ModuleType.Dispatching) {
            // The extra info is assumed to be an OrderExtraInfo for dispatch items; a missing one
            // gives null instead.
            OrderExtraInfo orderExtraInfo = item.getExtraInfo() != null ? (OrderExtraInfo) item.getExtraInfo() : null;

            // For name "42" and job number "7" this gives the dispatch and order labels, then "42
            // #7"; with no extra info the line ends in a bare "#".
            lineOne.setText(String.format(Locale.US, "%s %s %s #%s", res.getString(R.string.dispatch),
                    res.getString(R.string.order), item.getName(), orderExtraInfo != null ? orderExtraInfo.getJobNumber(): ""));

            // Customer name and order status appear only when extra info exists; otherwise both
            // lines are hidden.
            if (orderExtraInfo != null) {
                lineTwo.setText(orderExtraInfo.getCustomerName());
                lineThree.setText(orderExtraInfo.getStatus());
                lineTwo.setVisibility(View.VISIBLE);
                lineThree.setVisibility(View.VISIBLE);
            } else {
                lineTwo.setVisibility(View.GONE);
                lineThree.setVisibility(View.GONE);
            }
            lineFour.setText(dateTimeFormatter.print(item.getStatusTimestamp()));
        } else if (item.getModuleType() == ModuleType.FormRouting) {
            TransferExtraInfo transferExtraInfo = item.getExtraInfo() != null ? (TransferExtraInfo) item.getExtraInfo() : null;
            // When the transfer info is missing, lines two and three keep whatever visibility the
            // layout gives them.
            lineOne.setText(res.getString(R.string.transfer));
            if (transferExtraInfo != null) {
                lineTwo.setText(transferExtraInfo.getActionLabel());
                lineTwo.setVisibility(View.VISIBLE);
                lineThree.setText(item.getName());
                lineThree.setVisibility(View.VISIBLE);
            }
            // Transfers show the creation time, while the other module types show the status time.
            lineFour.setText(dateTimeFormatter.print(item.getCreatedTimestamp()));
        }

        // The raw sent data is shown for every module type, including types that match no branch
        // above, whose header lines keep the layout's defaults.
        dataSent.setText(item.getData());

        // Only the exact status "Failed" reveals the URL, the error and their separators; any
        // other status leaves them as the layout sets them.
        if(item.getStatus().equals("Failed")) {
            statusCheckUrl.setText(item.getStatusCheckUrl());
            statusError.setText(item.getStatusError());

            statusCheckUrl.setVisibility(View.VISIBLE);
            statusError.setVisibility(View.VISIBLE);
            separatorTwo.setVisibility(View.VISIBLE);
            separatorThree.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
