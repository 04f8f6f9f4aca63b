/*
 * All touch strokes go into one Path, and both onDraw and getImage draw that path with the same
 * paint, so the exported bitmap matches what was on screen. The signed flag is set by the first
 * move or lift and cleared only by clearSignature, which also empties the path.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sollaren.customappbuilder.utilities.Utilities;

/**
 * Signature pad: finger strokes are drawn in black, and getImage returns them on white at the
 * view's size.
 */
public class SignatureView extends View {
    /**
     * Converted to pixels once in the constructor, so the stroke looks the same thickness across
     * screen densities.
     */
    private static final float STROKE_WIDTH_DP = 3f;

    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean signed;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Utilities.convertDpToPixels(STROKE_WIDTH_DP, context));
    }

    public void clearSignature() {
        path.reset();
        signed = false;
        invalidate();
    }

    public Bitmap getImage() {
        // The view must already be laid out, because Bitmap.createBitmap throws on zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    public boolean hasSignature() {
        return signed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each finger-down starts a new subpath, so separate strokes are not joined by a
                // line.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Points batched since the last event are kept, so fast strokes stay smooth.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    // Points batched since the last event are drawn in order, ahead of the current
                    // point.
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(event.getX(), event.getY());
                // A lift counts too, so a tap of down then up draws a zero-length line and sets
                // signed.
                signed = true;
                break;
            default:
                // Other actions, such as a cancel, are left unhandled and change nothing.
                return false;
        }

        invalidate();
        // Returning true for the down event is what keeps the move and up events of the gesture
        // coming.
        return true;
    }
}
