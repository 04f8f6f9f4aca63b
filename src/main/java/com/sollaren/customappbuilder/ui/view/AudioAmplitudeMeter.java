package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sollaren.federal.R;

/**
 * Recording level bar: fills from the left in proportion to the latest amplitude, full at the
 * recorder's maximum amplitude and above.
 */
public class AudioAmplitudeMeter extends View {
    private static final int MAX_AMPLITUDE = 32767;

    private Paint paint = new Paint();
    private int amplitude;

    public AudioAmplitudeMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.audio_green));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float level = Math.min(amplitude, MAX_AMPLITUDE) / (float) MAX_AMPLITUDE;
        canvas.drawRect(0, 0, getWidth() * level, getHeight(), paint);
    }

    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
        invalidate();
    }
}
