package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from assets/fonts/<name>.ttf once per process and hands out the cached Typeface.
 */
public class TypeFaceProvider {
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface getTypeFace(Context context, String name) {
        Typeface typeface = typefaces.get(name);

        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }

        return typeface;
    }
}
