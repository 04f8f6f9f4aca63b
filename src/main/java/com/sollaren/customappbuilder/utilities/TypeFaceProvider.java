package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a font from the assets once per process and hands out the cached Typeface. Callers name
 * the font with or without its ".ttf" extension, e.g. "Roboto-Light" or "Roboto-Light.ttf".
 */
public class TypeFaceProvider {
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface getTypeFace(Context context, String name) {
        Typeface typeface = typefaces.get(name);

        if (typeface == null) {
            String fileName = name.endsWith(".ttf") ? name : name + ".ttf";
            typeface = Typeface.createFromAsset(context.getAssets(), fileName);
            typefaces.put(name, typeface);
        }

        return typeface;
    }
}
