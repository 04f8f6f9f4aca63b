package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.ui.ids.StyleableAttrs;

import com.sollaren.customappbuilder.utilities.TypeFaceProvider;
import com.sollaren.customappbuilder.utilities.Utilities;

/**
 * An ImageView that can draw a text badge in its top-right corner, inside the view's padding.
 */
public class BadgableImageView
        extends ImageView {

    /**
     * Padding and outline width are in dp and are converted to pixels at draw time.
     * BADGE_SIZE_SCALE makes the text size 20% of the canvas height.
     */
    private final int BADGE_TEXT_PADDING = 6;
    private final float BADGE_SIZE_SCALE = .2f;
    private final int BADGE_OUTLINE_WIDTH = 1;
    private final int BADGE_COLOR_DEFAULT = Color.parseColor("#3290CD");
    private final int BADGE_OUTLINE_COLOR_DEFAULT = Color.WHITE;
    private final int BADGE_TEXT_COLOR_DEFAULT = Color.WHITE;
    private String badgeText;
    private int badgeColor = BADGE_COLOR_DEFAULT;
    private int badgeOutlineColor = Color.WHITE;
    private int badgeTextColor = Color.WHITE;
    private Paint paint;

    public BadgableImageView(Context context) {
        super(context);

        init(context);
    }

    public BadgableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.BadgableImageView, 0, 0);
        try {
            // Indexes 0, 1 and 2 must follow the attribute order in
            // StyleableAttrs.BadgableImageView. The finally block recycles the TypedArray even if
            // a read throws.
            badgeColor = a.getColor(0, BADGE_COLOR_DEFAULT);
            badgeOutlineColor = a.getColor(1, Color.WHITE);
            badgeTextColor = a.getColor(2, Color.WHITE);
        }
        finally {
            a.recycle();
        }

        init(context);
    }

    /**
     * This constructor reads no badge attributes, so the default colors apply.
     */
    public BadgableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);

    }

    /**
     * Standard initialization that sets up the {@link Paint} used to display the text.
     *
     * @param context The context.
     */
    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);

        paint.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "Roboto-Light"));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Null or empty text draws no badge.
        if (!TextUtils.isEmpty(badgeText)) {
            int badgeTextPadding = Utilities.convertDpToPixels(BADGE_TEXT_PADDING, getContext());
            int badgeOutlineWidth = Utilities.convertDpToPixels(BADGE_OUTLINE_WIDTH, getContext());

            // fetch canvas width and height
            float xPos = canvas.getWidth();
            float yPos = canvas.getHeight();

            // determine text size
            paint.setTextSize((int) (yPos * BADGE_SIZE_SCALE));

            // measure text width
            float textWidth = paint.measureText(badgeText);

            Rect textBounds = new Rect();
            paint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
            int textHeight = textBounds.height();

            // For example, text 30px wide with 9px padding gives a 48px-wide badge.
            float badgeWidth = textWidth + (badgeTextPadding * 2);
            int badgeHeight = textHeight + (badgeTextPadding * 2);

            float textXPos;
            float textYPos;

            // A single character gets a circle whose radius is half the larger of width and
            // height, so the circle encloses the text.
            if (badgeText.length() == 1) {
                float badgeRadius = Math.max(badgeHeight, (badgeWidth)) / 2;

                // set center
                float centerX = xPos - getPaddingRight() - badgeRadius;
                float centerY = getPaddingTop() + badgeRadius;

                // calculate text position
                textXPos = centerX - textWidth / 2f;
                // textHeight / 2 is integer division.
                textYPos = centerY + (textHeight / 2);

                // draw circle
                paint.setColor(badgeOutlineColor);
                canvas.drawCircle(centerX, centerY, badgeRadius, paint);
                paint.setColor(badgeColor);
                canvas.drawCircle(centerX, centerY, badgeRadius - badgeOutlineWidth, paint);
            }
            else {
                // A corner radius of half the height gives pill-shaped ends. badgeHeight / 2 is
                // integer division.
                float badgeCornerRadius = badgeHeight / 2;

                float left = xPos - getPaddingRight() - badgeWidth;
                float top = getPaddingTop();
                float right = xPos - getPaddingRight();
                float bottom = top + badgeHeight;

                textXPos = left + badgeTextPadding;
                // The text baseline sits one padding above the badge bottom.
                textYPos = bottom - badgeTextPadding;

                paint.setColor(badgeOutlineColor);
                canvas.drawRoundRect(new RectF(left, top, right, bottom), badgeCornerRadius, badgeCornerRadius,
                                     paint);
                paint.setColor(badgeColor);
                canvas.drawRoundRect(new RectF(left + badgeOutlineWidth, top + badgeOutlineWidth, right -
                        badgeOutlineWidth, bottom - badgeOutlineWidth), badgeCornerRadius, badgeCornerRadius, paint);
            }

            paint.setColor(badgeTextColor);
            canvas.drawText(badgeText, textXPos, textYPos, paint);

        }
    }

    /**
     * Sets the badge background color.
     *
     * @param color The color to use.
     */
    public void setBadgeColor(int color) {
        badgeColor = color;

        invalidate();
    }


    /**
     * A helper for setting the badge to the appropriate number string.
     *
     * @param count     The number to display.
     *
     * @param threshold Above the threshold, a '+' is displayed next to the {@code threshold}.
     */
    public void setBadgeCount(int count, int threshold) {
        // A count of 0 hides the badge. With threshold 99, a count of 150 shows "99+". Negative
        // counts at or below the threshold are shown as they are.
        if (count == 0) {
            setBadgeText(null);
        }
        else if (count <= threshold) {
            setBadgeText(String.valueOf(count));
        }
        else {
            setBadgeText(String.valueOf(threshold) + "+");
        }
    }


    /**
     * Sets the outline color of the badge.
     *
     * @param color The color to use.
     */
    public void setBadgeOutlineColor(int color) {
        badgeOutlineColor = color;

        invalidate();
    }


    /**
     * Set the text to display in the badge. Setting it to {@code null} removes the badge from view.
     *
     * @param badgeText The text to display. Can be {@code null}.
     */
    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;

        invalidate();
    }


    /**
     * Sets the text color for the badge.
     *
     * @param color The color to use.
     */
    public void setBadgeTextColor(int color) {
        badgeTextColor = color;

        invalidate();
    }
}
