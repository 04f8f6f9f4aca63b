/*
 * A Drawable that fills its bounds using a single paint whose shader is the platform
 * RadialGradient. onBoundsChange rebuilds the shader around the centre of the new bounds, so draw
 * only has to paint the rectangle. Alpha and colour filter are applied to the same paint.
 */
package com.sollaren.customappbuilder.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Background that fades from colorStart at the centre to colorEnd at radius pixels and beyond.
 */
public class RadialGradient extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int colorStart;
    private final int colorEnd;
    private final float radius;

    public RadialGradient(int colorStart, int colorEnd, float radius) {
        this.colorStart = colorStart;
        this.colorEnd = colorEnd;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT, since either colour may carry alpha and setAlpha can fade the whole
        // drawable.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // CLAMP repeats colorEnd beyond the radius, which fills the corners of a rectangle that is
        // wider than the circle.
        paint.setShader(new android.graphics.RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), radius,
                colorStart, colorEnd, Shader.TileMode.CLAMP));
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
