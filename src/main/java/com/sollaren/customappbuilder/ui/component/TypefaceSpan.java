package com.sollaren.customappbuilder.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.sollaren.customappbuilder.utilities.TypeFaceProvider;

/**
 * Sets spanned text (such as an action bar title) in a font from the app's assets.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        typeface = TypeFaceProvider.getTypeFace(context, typefaceName);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
    }
}
