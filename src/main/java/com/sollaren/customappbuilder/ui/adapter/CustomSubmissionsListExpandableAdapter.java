/*
 * Feeds an ExpandableListView in which each map key is a group header showing the key and its
 * child count. Each child row shows one submission's status timestamp as a short date and time.
 * Group positions resolve through groupList, a copy of the map's keys taken in the constructor in
 * the map's iteration order. There is no update method, so the set of groups is fixed for the life
 * of the adapter: keys added to the map later get no header, and removed keys break the lookups in
 * getChild and getChildrenCount.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class CustomSubmissionsListExpandableAdapter extends BaseExpandableListAdapter {

    // Variable
    private Context context;
    /**
     * Every key must map to a non-null list, because child lookups use the result directly.
     */
    private Map<String, List<SubmissionHistoryItem>> map;
    /**
     * Key snapshot that fixes both the group order and the group count.
     */
    private ArrayList<String> groupList;
    private DateTimeFormatter dateTimeFormatter;

    public CustomSubmissionsListExpandableAdapter(Context context, Map<String, List<SubmissionHistoryItem>> map) {
        this.context = context;
        this.groupList = new ArrayList<>(map.keySet());
        this.map = map;
        this.dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group position to its key, then the child position to an entry in that
        // key's list. Either position out of range throws.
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
            convertView = inflater.inflate(R.layout.list_row, null);
            holder.title = (TextView) convertView.findViewById(R.id.list_row_text);
            convertView.setTag(holder);
        } else {
            holder =(ChildViewHolder) convertView.getTag();
        }

        if (null != item) {
            // Child rows show the status timestamp in the default time zone, using the short
            // date-time formatter loaded in the constructor.
            DateTime date = new DateTime(item.getStatusTimestamp());
            holder.title.setText(dateTimeFormatter.print(date));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int arg0) {
        // getGroupView also calls this method, so the count in each header always equals the size
        // of the key's list.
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

    /**
     * Get Group View
     * @param groupPosition Group Index
     * @param isExpanded Group is Expanded
     * @param convertView Convert View
     * @param parent ViewGroup Parent
     * @return View Group
     */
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
        // The count shown in the header is the number of children, for example "3" for a key with
        // three submissions.
        holder.count.setText(String.valueOf(getChildrenCount(groupPosition)));
        // An expanded group shows the down arrow and a collapsed group the up arrow.
        holder.arrow.setImageResource(isExpanded ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions, not item identities, so they are reported as unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Every child row can be selected, which lets the list deliver child clicks.
        return true;
    }

    /**
     * Group View ViewHolder
     */
    private static class GroupViewHolder {
        private TextView title;
        private ImageView arrow;
        private TextView count;
    }

    /**
     * Child View ViewHolder
     */
    private static class ChildViewHolder {
        private TextView title;
    }
}
