/*
 * Supplies a ViewPager with grid pages from a caller-owned list. instantiateItem attaches the
 * GridView at a position to the container and returns that view as the page key, and destroyItem
 * detaches it again, so each page is reused rather than rebuilt.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.sollaren.customappbuilder.ui.view.GridView;

import java.util.ArrayList;

/**
 * Pages of the module grid, one prebuilt GridView per page.
 */
public class CustomMenuGridAdapter extends PagerAdapter {

    /**
     * Held, not copied, so the page count follows the caller's list.
     */
    private ArrayList<GridView> gridViews;

    public CustomMenuGridAdapter(ArrayList<GridView> gridViews) {
        this.gridViews = gridViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return gridViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView gridView = gridViews.get(position);
        container.addView(gridView);
        return gridView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so identity decides which page a
        // view belongs to.
        return view == object;
    }
}
