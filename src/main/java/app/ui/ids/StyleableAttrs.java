package app.ui.ids;

import com.sollaren.federal.R;

/**
 * Attribute sets for obtainStyledAttributes. The order gives the index a reader passes to the
 * TypedArray getters.
 */
public final class StyleableAttrs {
    /** 0 badgableColor, 1 badgableOutlineColor, 2 badgableTextColor (res/values/attrs.xml). */
    public static final int[] BadgableImageView = R.styleable.BadgableImageView;
}
