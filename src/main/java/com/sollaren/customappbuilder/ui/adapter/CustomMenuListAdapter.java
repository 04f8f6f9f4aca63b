/*
 * Renders Module items as rows through a recycled ViewHolder, filling the icon, unread badge, name
 * and description from the module and from DataAccess. The constructor registers a local broadcast
 * receiver with GridView's badge update filter. Each broadcast calls notifyDataSetChanged, which
 * makes getView redraw the visible rows and so re-read their badges. The receiver stays registered
 * until the owner calls unRegisterBadgeUpdateBroadcastReceiver with a Context that reaches the
 * same LocalBroadcastManager.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.view.BadgableImageView;
import com.sollaren.customappbuilder.ui.view.GridView;
import com.sollaren.federal.R;

import java.util.ArrayList;

/**
 * Modules as list rows: icon with unread badge, name and description. Badges are refreshed on the
 * badge update broadcasts until unRegisterBadgeUpdateBroadcastReceiver.
 */
public class CustomMenuListAdapter extends ArrayAdapter<Module> {

    /**
     * No data changes here; the redraw makes getView fetch the current badge state for each
     * visible module.
     */
    private BroadcastReceiver badgeUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public CustomMenuListAdapter(Context context, int resource, ArrayList<Module> modules) {
        super(context, resource, modules);
        LocalBroadcastManager.getInstance(context).registerReceiver(badgeUpdateBroadcastReceiver, GridView.getBadgeUpdateIntentFilter());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The first use of a row inflates it and caches its three child views in the tag, so later
        // calls with a recycled row skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_menu, parent, false);
            holder.image = (BadgableImageView) convertView.findViewById(R.id.list_row_image);
            holder.title = (TextView) convertView.findViewById(R.id.list_row_title);
            holder.description = (TextView) convertView.findViewById(R.id.list_row_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Module module = getItem(position);
        // A recycled row may still show the previous module's icon.
        holder.image.setImageDrawable(null);
        GridView.setModuleIcon(holder.image, module);
        GridView.setModuleBadge(holder.image, module, DataAccess.getInstance());
        holder.title.setText(module.getName());
        holder.description.setText(module.getDescription());
        // TextUtils.isEmpty is true for both null and "", so a module with no description shows
        // only its title instead of a blank second line.
        holder.description.setVisibility(TextUtils.isEmpty(module.getDescription()) ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Pairs with the registration in the constructor; until it runs, the broadcast manager keeps a
     * reference to this adapter and keeps redrawing it.
     */
    public void unRegisterBadgeUpdateBroadcastReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(badgeUpdateBroadcastReceiver);
    }

    private static class ViewHolder {
        private BadgableImageView image;
        private TextView title;
        private TextView description;
    }
}
