/*
 * Lists recipient groups as multiple-choice rows taken from shownGroups, which starts as the full
 * list and is replaced by GroupFilter's results. The checked state lives in a separate list that
 * the caller flips with toggleChecked and reads back through getChecked. Because this list is kept
 * apart from the shown list, checks survive a change of filter. Each row's padding and text colour
 * are recomputed on every getView, since rows are recycled.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Groups that can be picked as message recipients, indented by their depth and filtered by name.
 * Groups without the Messaging routing type are greyed out; the caller never checks them.
 */
public class CustomRecipientGroupsAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private List<Group> groups;
    private List<Group> shownGroups;
    /**
     * Matched with contains and remove, so whether two groups count as the same depends on Group's
     * equals.
     */
    private List<Group> checked;
    private GroupFilter groupFilter = new GroupFilter();
    private int textColorDark;
    /**
     * Both colours are resolved once here rather than on every getView call.
     */
    private int textColorLight;
    private int indentPx;

    public CustomRecipientGroupsAdapter(Context context, List<Group> groups, List<Group> checked) {
        this.context = context;
        this.groups = groups;
        this.shownGroups = groups;
        // A copy, so the caller's recipients only change when it takes getChecked().
        this.checked = new ArrayList<>(checked);
        Resources res = context.getResources();
        this.textColorDark = res.getColor(R.color.black_100);
        this.textColorLight = res.getColor(R.color.black_40);
        // One indent step, converted from 15 dp once; at a density of 2 it is 30 px.
        this.indentPx = Utilities.convertDpToPixels(15f, context);
    }

    public List<Group> getChecked() {
        return checked;
    }

    @Override
    public int getCount() {
        return shownGroups.size();
    }

    @Override
    public Filter getFilter() {
        return groupFilter;
    }

    @Override
    public Object getItem(int position) {
        return shownGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            // The row's own start padding, kept before any indent is added.
            convertView.setTag(convertView.getPaddingLeft());
        }

        Group group = shownGroups.get(position);
        CheckedTextView row = (CheckedTextView) convertView;
        row.setText(group.getName());
        // Starting from the padding stored in the tag, not the current one, keeps a recycled row
        // from piling up indents. Example: a base of 16 px, an indentPx of 30 and an indent of 2
        // give 16 + 60 = 76 px.
        row.setPadding((Integer) row.getTag() + indentPx * group.getIndent(), row.getPaddingTop(),
                row.getPaddingRight(), row.getPaddingBottom());
        row.setTextColor(group.hasMessageRoutingModuleType() ? textColorDark : textColorLight);
        // This is set on every call, because a recycled row still carries the checked mark of the
        // group it showed before.
        row.setChecked(checked.contains(group));

        return convertView;
    }

    public void toggleChecked(Group group) {
        // remove returns false when the group was absent, so a single call either unchecks or
        // checks it.
        if (!checked.remove(group)) {
            checked.add(group);
        }
    }

    private class GroupFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both sides are lowercased with Locale.US, so the match ignores case the same way
            // whatever the device locale is.
            String filterString = constraint.toString().toLowerCase(Locale.US);
            List<Group> result = new ArrayList<>();

            // An empty constraint matches every group.
            for (Group group : groups) {
                if (group.getName().toLowerCase(Locale.US).contains(filterString)) {
                    result.add(group);
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = result;
            filterResults.count = result.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; replacing the list and notifying makes getCount and getView
            // read the new results.
            shownGroups = (List<Group>) results.values;
            notifyDataSetChanged();
        }
    }
}
