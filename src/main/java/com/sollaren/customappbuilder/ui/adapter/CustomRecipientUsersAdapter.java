/*
 * Lists recipient users as multiple-choice rows taken from shownUsers, which starts as the full
 * list and is replaced by UserFilter's results. The checked state lives in a separate list that
 * the caller flips with toggleChecked and reads back with getChecked. Since the checks are kept
 * apart from the shown list, a change of filter does not lose them.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.sollaren.customappbuilder.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Users that can be picked as message recipients, filtered by name. Checks survive filtering.
 */
public class CustomRecipientUsersAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private List<User> users;
    private List<User> shownUsers;
    /**
     * Matched with contains and remove, so whether two users count as the same depends on User's
     * equals.
     */
    private List<User> checked;
    private UserFilter userFilter = new UserFilter();

    public CustomRecipientUsersAdapter(Context context, List<User> users, List<User> checked) {
        this.context = context;
        this.users = users;
        this.shownUsers = users;
        // A copy, so the caller's recipients only change when it takes getChecked().
        this.checked = new ArrayList<>(checked);
    }

    public List<User> getChecked() {
        return checked;
    }

    @Override
    public int getCount() {
        return shownUsers.size();
    }

    @Override
    public Filter getFilter() {
        return userFilter;
    }

    @Override
    public Object getItem(int position) {
        return shownUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current shown list, so an item's id changes whenever the filter
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }

        User user = shownUsers.get(position);
        CheckedTextView row = (CheckedTextView) convertView;
        row.setText(user.getName());
        // This is set on every call, because a recycled row keeps the checked mark of its previous
        // user.
        row.setChecked(checked.contains(user));

        return convertView;
    }

    public void toggleChecked(User user) {
        // remove returns false when the user was absent, so a single call either unchecks or
        // checks it.
        if (!checked.remove(user)) {
            checked.add(user);
        }
    }

    private class UserFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString().toLowerCase(Locale.US);
            List<User> result = new ArrayList<>();

            // An empty constraint matches every user.
            for (User user : users) {
                // Users without a name drop out of every filtered result, even for an empty
                // constraint, although the initial unfiltered list still includes them.
                if (user.getName() != null && user.getName().toLowerCase(Locale.US).contains(filterString)) {
                    result.add(user);
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = result;
            filterResults.count = result.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the new list then drives getCount and getView.
            shownUsers = (List<User>) results.values;
            notifyDataSetChanged();
        }
    }
}
