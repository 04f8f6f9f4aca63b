/*
 * Measures each visible child against the inner width with unbounded height, then flow() packs the
 * children into rows to get the total size. onLayout runs the same flow() with placement on, so
 * positions follow the same row breaks as measurement. Each child's spacing comes from its own
 * FlowLayout.LayoutParams, and any other params are replaced by ones with zero spacing.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays children out left to right, starting a new row when the next child does not fit. Each
 * child's LayoutParams give the space after it and below its row.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Spacing is in pixels, added to the child's right edge and to its row's height.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false for foreign params makes ViewGroup convert them through
     * generateLayoutParams(p), which drops their sizes and uses zero spacing.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(0, 0);
    }

    /**
     * Places the children within maxWidth, laying them out when layout is true. Returns the
     * {width, height} used, padding included.
     */
    private int[] flow(int maxWidth, boolean layout) {
        // x and y track where the next child's top-left goes; right is the last usable pixel
        // column.
        int left = getPaddingLeft();
        int right = maxWidth - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;
        int usedWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            // The x > left check keeps the first child of a row in place even when it is wider
            // than the row, so no empty row is made. With right = 300 and x = 210, a 100-wide
            // child gives 310 > 300, so it moves to x = left and y advances by the row height.
            if (x > left && x + width > right) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + width, y + height);
            }
            // Taken before x advances, so the trailing spacing of a row's last child is not
            // counted in the width.
            usedWidth = Math.max(usedWidth, x + width);
            x += width + lp.horizontalSpacing;
            // The row height includes the vertical spacing, so the last row's spacing also counts
            // in the returned height.
            rowHeight = Math.max(rowHeight, height + lp.verticalSpacing);
        }

        return new int[]{usedWidth + getPaddingRight(), y + rowHeight + getPaddingBottom()};
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // r - l is the width actually granted, so rows break against the final width.
        flow(r - l, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width there is no limit, so every child goes in one row.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int maxWidth = unbounded ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        // Children get at most the inner width, so any single child fits in a row; their height is
        // unbounded.
        int childWidthSpec = unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth - getPaddingLeft() - getPaddingRight()), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }

        int[] size = flow(maxWidth, false);
        // resolveSize fits the content size into the parent's spec, for example clamping to an
        // AT_MOST bound.
        setMeasuredDimension(resolveSize(size[0], widthMeasureSpec), resolveSize(size[1], heightMeasureSpec));
    }
}
