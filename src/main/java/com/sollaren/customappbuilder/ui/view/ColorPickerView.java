/*
 * Provides a circular color picker: a ring shaded by a sweep gradient, with the chosen color shown
 * in a center disc. ColorPickerView only wraps one ColorWheel and forwards getColor to it.
 * Dragging on the ring maps the touch angle to a position along mColors, and the interpolated
 * color becomes the center paint's color. A drag that starts in the center only toggles an outline
 * highlight around the disc.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.utilities.Utilities;

public class ColorPickerView extends FrameLayout {
    private ColorWheel colorWheel;

    public ColorPickerView(Context context, int initialColor) {
        super(context);

        colorWheel = new ColorWheel(context, initialColor);

        addView(colorWheel);
    }

    public int getColor() {
        return colorWheel.getColor();
    }

    public class ColorWheel extends View {
        /**
         * These sizes are converted from dp through the application context, making the wheel a
         * fixed 140dp square around a 20dp center disc.
         */
        private final int CENTER_X = Utilities.convertDpToPixels(70f, MainApp.getAppContext());
        private final int CENTER_Y = Utilities.convertDpToPixels(70f, MainApp.getAppContext());
        private final int CENTER_RADIUS = Utilities.convertDpToPixels(20f, MainApp.getAppContext());
        private static final float PI = 3.1415926f;
        /**
         * Red is both first and last, so the ring's colors join without a seam at angle zero. The
         * nine gaps between the colors split the circle evenly.
         */
        private int[] mColors = {Color.RED, Color.MAGENTA, Color.BLUE, Color.BLACK, Color.DKGRAY, Color.WHITE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        private Paint mCenterPaint;
        private Paint mPaint;
        private boolean mHighlightCenter;
        private boolean mTrackingCenter;
        private RectF rectF;


        public ColorWheel(Context context, int initialColor) {
            super(context);

            // The gradient is centered on the origin because onDraw translates the canvas to the
            // wheel's center before drawing.
            SweepGradient s = new SweepGradient(0, 0, mColors, null);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(42);

            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setColor(initialColor);
            mCenterPaint.setStrokeWidth(5);

            // Pulling the radius in by half of the 42px stroke keeps the ring's outer edge
            // CENTER_X from the center, inside the measured size.
            float clipX = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
            rectF = new RectF(-clipX, -clipX, clipX, clipX);
        }

        /**
         * Steps linearly from s toward d by fraction p, rounding to the nearest integer.
         */
        private int ave(int s, int d, float p) {
            return s + Math.round(p * (d - s));
        }

        /**
         * Example: unit 0.25 with ten colors gives p = 2.25, so i = 2 and the result is a quarter
         * of the way from blue to black. The blue channel is 255 + round(0.25 × -255) = 191,
         * giving argb(255, 0, 0, 191). The bounds checks above keep i + 1 inside the array.
         */
        private int interpColor(int colors[], float unit) {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }

            float p = unit * (colors.length - 1);
            int i = (int) p;
            p -= i;

            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        public int getColor() {
            return mCenterPaint.getColor();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.translate(CENTER_X, CENTER_X);

            canvas.drawOval(rectF, mPaint);

            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

            if (mTrackingCenter) {
                // setAlpha changes the paint's color, so the color and the FILL style are restored
                // afterwards. This keeps the center disc and getColor unaffected by the highlight
                // ring.
                int c = mCenterPaint.getColor();
                mCenterPaint.setStyle(Paint.Style.STROKE);

                if (mHighlightCenter) {
                    mCenterPaint.setAlpha(0xFF);
                }
                else {
                    mCenterPaint.setAlpha(0x80);
                }
                canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint);

                mCenterPaint.setStyle(Paint.Style.FILL);
                mCenterPaint.setColor(c);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's measure specs and always takes the fixed square size.
            setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_Y;

            double d = Math.sqrt(x * x + y * y);
            boolean inCenter = d <= CENTER_RADIUS;

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // A press that starts inside the center disc tracks the center for the rest of
                    // the gesture instead of picking colors.
                    mTrackingCenter = inCenter;

                    if (inCenter) {
                        mHighlightCenter = false;
                        invalidate();

                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mTrackingCenter) {
                        if (mHighlightCenter != inCenter) {
                            mHighlightCenter = inCenter;
                            invalidate();
                        }

                    }
                    else {
                        // With screen y growing downward, atan2 runs clockwise from the positive x
                        // axis, the same direction as the sweep gradient, so unit matches the ring
                        // color under the finger. Negative angles are shifted by one into the
                        // range 0 to 1.
                        float angle = (float) Math.atan2(y, x);
                        float unit = angle / (2 * PI);

                        if (unit < 0) {
                            unit += 1;
                        }

                        mCenterPaint.setColor(interpColor(mColors, unit));
                        invalidate();

                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (mTrackingCenter) {
                        mTrackingCenter = false;
                        invalidate();

                    }
                default:
                    // No-op
                    break;
            }

            // Returning true for every event, including ACTION_DOWN, keeps the rest of the
            // gesture's move and up events coming to this view.
            return true;

        }
    }
}
