/*
 * Builds one page of the module grid from the given modules, starting at index 0, using weighted
 * rows so every cell gets an equal share of the page. Each module cell keeps its Module as the
 * cell's tag and adds its icon to the icons list. The receiver registered in the constructor walks
 * that list on every badge broadcast and reads the counts again from data access. The owner must
 * call unRegisterBadgeUpdateBroadcastReceiver when the page is dropped; otherwise the broadcast
 * manager keeps the receiver, and through it this view.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PictureDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One page of the module grid: 3 x 3 cells, or 4 x 2 on a phone in landscape. Each cell shows the
 * module icon with its unread badge and the module name, and carries the Module as its tag.
 * Badges are refreshed on the badge update broadcasts until unRegisterBadgeUpdateBroadcastReceiver.
 */
public class GridView extends LinearLayout {
    private static final Logger Log = LoggerFactory.getLogger(GridView.class);
    /**
     * Passed with every count to setBadgeCount.
     */
    private static final int BADGE_THRESHOLD = 99;
    private static final float ICON_SIZE_DP = 64f;

    /**
     * Holds icons of module cells only; filler views are never added, so the receiver touches only
     * real cells.
     */
    private ArrayList<BadgableImageView> icons = new ArrayList<>();

    private BroadcastReceiver badgeUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IDataAccess da = DataAccess.getInstance();
            for (BadgableImageView icon : icons) {
                // The icon's parent is the cell made in createCell, whose tag holds the module;
                // this relies on the icon being added directly to the cell.
                setModuleBadge(icon, (Module) ((View) icon.getParent()).getTag(), da);
            }
        }
    };

    public GridView(Context context, ArrayList<Module> modules, int pageIndex, OnClickListener onClickListener) {
        super(context);
        setOrientation(VERTICAL);

        // Tablets always get 3 x 3, and phones get 4 x 2 only in landscape, so a page holds 9 or 8
        // modules.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean threeByThree = portrait || getResources().getBoolean(R.bool.tablet);
        int columns = threeByThree ? 3 : 4;
        int rows = threeByThree ? 3 : 2;
        IDataAccess da = DataAccess.getInstance();

        // Empty cells fill the rest of a short page, so cells are the same size on every page.
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int c = 0; c < columns; c++) {
                // Row-major index: with 3 columns, r = 1 and c = 2 gives 5. Modules past rows *
                // columns are never shown, so a tenth module on a 3 x 3 page is dropped.
                int index = r * columns + c;
                View cell = index < modules.size() ? createCell(context, modules.get(index), onClickListener, da) : new View(context);
                // Zero width with weight 1 splits the row width equally between cells.
                row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(badgeUpdateBroadcastReceiver, getBadgeUpdateIntentFilter());
    }

    private View createCell(Context context, Module module, OnClickListener onClickListener, IDataAccess da) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER);
        // The click listener and the badge receiver both get the Module back from this tag.
        cell.setTag(module);
        cell.setOnClickListener(onClickListener);

        int iconSize = Utilities.convertDpToPixels(ICON_SIZE_DP, context);
        BadgableImageView icon = new BadgableImageView(context);
        setModuleIcon(icon, module);
        setModuleBadge(icon, module, da);
        cell.addView(icon, new LayoutParams(iconSize, iconSize));
        icons.add(icon);

        TextView name = new TextViewRobotoLight(context);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        name.setTextColor(getResources().getColor(R.color.black_80));
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
        name.setText(module.getName());
        cell.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        return cell;
    }

    /**
     * The same three badge actions are available outside the grid, since this method is public and
     * static.
     */
    public static IntentFilter getBadgeUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter(Broadcast.UPDATE_MESSAGES_BADGE);
        filter.addAction(Broadcast.UPDATE_ORDERS_BADGE);
        filter.addAction(Broadcast.UPDATE_TRANSFER_FORMS_BADGE);
        return filter;
    }

    /**
     * Only messaging, dispatching and transfer modules have unread counts; other modules get no
     * badge.
     */
    public static void setModuleBadge(BadgableImageView icon, Module module, IDataAccess da) {
        int count;
        switch (module.getType()) {
            case Messaging:
                count = da.getUnreadMessageCount();
                break;
            case Dispatching:
                count = da.getUnreadOrderJobCount();
                break;
            case FormRouting:
                count = da.getUnreadTransferFormsCount();
                break;
            default:
                count = 0;
                break;
        }
        icon.setBadgeCount(count, BADGE_THRESHOLD);
    }

    /**
     * An SVG icon takes priority over the downloaded image file; with neither the icon stays empty.
     */
    public static void setModuleIcon(BadgableImageView icon, Module module) {
        if (!TextUtils.isEmpty(module.getSvgIcon())) {
            try {
                // The SVG is drawn through a Picture, which needs a software layer on
                // hardware-accelerated views on older platform versions.
                icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                icon.setImageDrawable(new PictureDrawable(SVG.getFromString(module.getSvgIcon()).renderToPicture()));
            } catch (SVGParseException e) {
                // On a parse failure the icon keeps whatever image it had; there is no fallback to
                // the icon file.
                Log.error("setModuleIcon(): Bad SVG icon for module {}", module.getName(), e);
            }
        } else if (!TextUtils.isEmpty(module.getIconUri())) {
            // decodeFile returns null for an unreadable file, and the icon then shows nothing.
            icon.setImageBitmap(BitmapFactory.decodeFile(module.getIconUri()));
        }
    }

    public void unRegisterBadgeUpdateBroadcastReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(badgeUpdateBroadcastReceiver);
    }
}
