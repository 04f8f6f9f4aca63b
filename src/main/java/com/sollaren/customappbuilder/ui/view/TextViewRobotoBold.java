/*
 * A TextView that sets the bold Roboto font in all three constructors, so views built in code and
 * views inflated from a layout both get it.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sollaren.customappbuilder.utilities.TypeFaceProvider;

/**
 * A TextView set in Roboto Bold.
 */
public class TextViewRobotoBold extends TextView {

    public TextViewRobotoBold(Context context) {
        super(context);
        init();
    }

    public TextViewRobotoBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewRobotoBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // TypeFaceProvider caches the loaded font under this exact name, so the asset file is read
        // only once per process.
        setTypeface(TypeFaceProvider.getTypeFace(getContext(), "Roboto-Bold.ttf"));
    }
}
