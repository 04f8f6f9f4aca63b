/*
 * Feeds an ExpandableListView of submission history. Each map key becomes a group header showing
 * the key and its child count, and each item in that key's list becomes a child row. Group
 * positions index groupList, a copy of the map's keys in the map's own iteration order, so the map
 * and groupList must change together; updateMap replaces both before notifying the list. Child
 * rows fill up to five text lines and a form indicator according to the item's module type, using
 * type-specific extra info cast from getExtraInfo. Labels and the date formatter are loaded once
 * in the constructor.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class CustomSubmissionHistoryListAdapter extends BaseExpandableListAdapter {

    // Variable
    private Context context;
    /**
     * Every key must map to a non-null list, because getChild and getChildrenCount use the lookup
     * result directly.
     */
    private Map<String, List<SubmissionHistoryItem>> map;
    /**
     * Snapshot of the map's keys. Group order is the order in which the map iterates, so a map
     * with a defined iteration order gives a predictable group order.
     */
    private ArrayList<String> groupList;
    /**
     * When true, the first line of every child row (the type label or the dispatch heading) is
     * hidden when the row is inflated.
     */
    private boolean hideItemType;
    private DateTimeFormatter dateTimeFormatter;

    private String form;
    private String timekeeping;
    private String dispatch;
    private String transfer;
    /**
     * Format string that takes hours and then minutes. It is filled in for finished root
     * timekeeping entries.
     */
    private String timekeepingHours;

    public CustomSubmissionHistoryListAdapter(Context context, Map<String, List<SubmissionHistoryItem>> map, boolean hideItemType) {
        this.context = context;
        this.groupList = new ArrayList<>(map.keySet());
        this.map = map;
        this.hideItemType = hideItemType;
        Resources res = context.getResources();
        form = res.getString(R.string.form);
        timekeeping = res.getString(R.string.timekeeping);
        timekeepingHours = res.getString(R.string.net_hours);
        // Builds a two-stage template. The dispatch and order labels are substituted now, and the
        // literal "%s" arguments put two placeholders back, so the result is the two labels
        // followed by "%s #%s". getChildView later fills these with the item name and the job
        // number.
        dispatch = String.format(Locale.US, "%s %s %s #%s",
                res.getString(R.string.dispatch),
                res.getString(R.string.order),
                "%s",
                "%s");
        transfer = res.getString(R.string.transfer);
        // Full date with short time, used for the creation timestamp on line four of every child
        // row.
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getFullDateShortTimeFormatter(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Maps the group position to its key through groupList, then indexes that key's list. A
        // position out of range throws.
        return map.get(groupList.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SubmissionHistoryItem item = (SubmissionHistoryItem) getChild(groupPosition, childPosition);

        ChildViewHolder holder;

        if(convertView == null){
            holder = new ChildViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_submission_history, null);
            holder.line_one = (TextView) convertView.findViewById(R.id.submission_history_line_one);
            // The row is hidden only at inflation. Reused rows keep that state, which stays
            // correct because hideItemType is fixed for the adapter's lifetime.
            if (hideItemType) {
                holder.line_one.setVisibility(View.GONE);
            }
            holder.line_two = (TextView) convertView.findViewById(R.id.submission_history_line_two);
            holder.line_three = (TextView) convertView.findViewById(R.id.submission_history_line_three);
            holder.line_four = (TextView) convertView.findViewById(R.id.submission_history_line_four);
            holder.line_five = (TextView) convertView.findViewById(R.id.submission_history_line_five);
            holder.form_indicator = (ImageView) convertView.findViewById(R.id.submission_history_form_indicator);
            convertView.setTag(holder);
        } else {
            holder =(ChildViewHolder) convertView.getTag();
        }

        // Each module branch sets the visibility of lines two, three and five and of the indicator
        // itself, so a row reused from another module type does not carry over stale visibility.
        // Lines one and four receive text in every branch.
        if (null != item) {
            DateTime statusDate = new DateTime(item.getStatusTimestamp());
            // Forms show the type label, the item name and the creation date. The form indicator
            // is always shown.
            if (item.getModuleType() == ModuleType.Form) {
                holder.line_one.setText(form);
                holder.line_two.setText(item.getName());
                holder.line_four.setText(dateTimeFormatter.print(item.getCreatedTimestamp()));
                holder.line_two.setVisibility(View.VISIBLE);
                holder.line_three.setVisibility(View.GONE);
                holder.line_five.setVisibility(View.GONE);
                holder.form_indicator.setVisibility(View.VISIBLE);
            } else if (item.getModuleType() == ModuleType.TimeKeeping) {
                holder.line_one.setText(timekeeping);
                holder.line_two.setText(item.getName());
                holder.line_four.setText(dateTimeFormatter.print(item.getCreatedTimestamp()));
                TimekeepingExtraInfo extraInfo = null;
                if (null != item.getExtraInfo()) {
                    // The cast requires TimeKeeping items to carry TimekeepingExtraInfo; any other
                    // extra info type throws ClassCastException.
                    extraInfo = (TimekeepingExtraInfo) item.getExtraInfo();
                }
                if (null != extraInfo) {
                    // Net hours appear only for a root entry that is not a start event. Every
                    // other timekeeping row hides line five.
                    if (extraInfo.isRoot() && !extraInfo.isStart()) {
                        // Total shift time
                        long now = extraInfo.getRootDuration();
                        // Example: a root duration of 9,000,000 ms gives 2 hours, which leaves
                        // 1,800,000 ms, or 30 minutes. For non-negative durations the minutes stay
                        // within 0 to 59.
                        long hours = TimeUnit.MILLISECONDS.toHours(now);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(now - TimeUnit.HOURS.toMillis(hours));
                        String total = String.format(Locale.US, timekeepingHours, hours, minutes);
                        holder.line_five.setText(total);
                        holder.line_five.setVisibility(View.VISIBLE);
                    } else {
                        holder.line_five.setVisibility(View.GONE);
                    }
                    // The indicator follows the form preview flag and is hidden when extra info is
                    // missing.
                    holder.form_indicator.setVisibility(extraInfo.getHasFormPreview() ? View.VISIBLE : View.GONE);
                } else {
                    holder.line_five.setVisibility(View.GONE);
                    holder.form_indicator.setVisibility(View.GONE);
                }

                holder.line_two.setVisibility(View.VISIBLE);
                holder.line_three.setVisibility(View.GONE);
            } else if (item.getModuleType() == ModuleType.Dispatching) {
                OrderExtraInfo orderExtraInfo = null;
                if (null != item.getExtraInfo()) {
                    orderExtraInfo = (OrderExtraInfo) item.getExtraInfo();
                }
                // Without extra info the job number is an empty string, so the heading ends in a
                // bare "#".
                String line1 = String.format(Locale.US, dispatch, item.getName(), (orderExtraInfo != null) ? orderExtraInfo.getJobNumber() : "");
                holder.line_one.setText(line1);
                if (null != orderExtraInfo) {
                    holder.line_two.setText(orderExtraInfo.getCustomerName());
                    holder.line_three.setText(orderExtraInfo.getStatus());
                    holder.line_two.setVisibility(View.VISIBLE);
                    holder.line_three.setVisibility(View.VISIBLE);
                } else {
                    holder.line_two.setVisibility(View.GONE);
                    holder.line_three.setVisibility(View.GONE);
                }
                holder.line_four.setText(dateTimeFormatter.print(item.getCreatedTimestamp()));
                holder.line_five.setVisibility(View.GONE);
                // The indicator appears only when order info exists and reports a form preview.
                holder.form_indicator.setVisibility((orderExtraInfo == null || !orderExtraInfo.getHasFormPreview()) ? View.GONE : View.VISIBLE);
            } else if (item.getModuleType() == ModuleType.FormRouting) {
                TransferExtraInfo transferExtraInfo = null;
                if (null != item.getExtraInfo()) {
                    transferExtraInfo = (TransferExtraInfo) item.getExtraInfo();
                }
                holder.line_one.setText(transfer);
                if (null != transferExtraInfo) {
                    // For routed forms, line two shows the action label and line three the item
                    // name. Both lines are hidden when there is no transfer info.
                    holder.line_two.setText(transferExtraInfo.getActionLabel());
                    holder.line_two.setVisibility(View.VISIBLE);
                    holder.line_three.setText(item.getName());
                    holder.line_three.setVisibility(View.VISIBLE);
                } else {
                    holder.line_two.setVisibility(View.GONE);
                    holder.line_three.setVisibility(View.GONE);
                }
                holder.line_four.setText(dateTimeFormatter.print(item.getCreatedTimestamp()));
                holder.line_five.setVisibility(View.GONE);
                // For routed forms, the indicator depends only on whether transfer info is
                // present.
                if (null != transferExtraInfo) {
                    holder.form_indicator.setVisibility(View.VISIBLE);
                } else {
                    holder.form_indicator.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int arg0) {
        // Uses the same key lookup as getChild. The header row shows this count next to the title.
        return map.get(groupList.get(arg0)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String title = (String) getGroup(groupPosition);

        GroupViewHolder holder = null;

        if(convertView==null){
            holder = new GroupViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_submission_header, null);
            holder.title = (TextView) convertView.findViewById(R.id.submission_group_title);
            holder.arrow = (ImageView) convertView.findViewById(R.id.submission_group_arrow);
            holder.count = (TextView) convertView.findViewById(R.id.submission_group_count);
            convertView.setTag(holder);
        } else {
            holder =(GroupViewHolder) convertView.getTag();
        }

        holder.title.setText(title);
        holder.count.setText(String.valueOf(getChildrenCount(groupPosition)));
        // An expanded group shows the down arrow and a collapsed group the up arrow.
        holder.arrow.setImageResource(isExpanded ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions and not tied to items, so they are reported as unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Stores the new map by reference and rebuilds groupList from its keys before notifying, so
     * the positions the view asks for match the new data.
     */
    public void updateMap(Map<String, List<SubmissionHistoryItem>> map) {
        this.map = map;
        groupList = new ArrayList<>(map.keySet());
        notifyDataSetChanged();
    }

    /**
     * Child View ViewHolder
     */
    private static class ChildViewHolder {
        private TextView line_one;
        private TextView line_two;
        private TextView line_three;
        private TextView line_four;
        private TextView line_five;
        private ImageView form_indicator;
    }

    /**
     * Group View ViewHolder
     */
    private static class GroupViewHolder {
        private TextView title;
        private ImageView arrow;
        private TextView count;
    }
}
