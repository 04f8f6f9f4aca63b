/*
 * A TextView fixed to the medium Roboto weight: whichever constructor the framework or a caller
 * uses, init applies the font after the superclass has set up the view.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sollaren.customappbuilder.utilities.TypeFaceProvider;

/**
 * A TextView set in Roboto Medium.
 */
public class TextViewRobotoMedium extends TextView {

    public TextViewRobotoMedium(Context context) {
        super(context);
        init();
    }

    public TextViewRobotoMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewRobotoMedium(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The name already ends in .ttf, so TypeFaceProvider uses it unchanged as both the cache
        // key and the asset path.
        setTypeface(TypeFaceProvider.getTypeFace(getContext(), "Roboto-Medium.ttf"));
    }
}
