// Stand-in for Volley's VolleyLog: the tag, the debug switch and wtf().
package com.android.volley;

import android.util.Log;

import java.util.Locale;

public class VolleyLog {
    public static String TAG = "Volley";
    public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    public static void setTag(String tag) {
        TAG = tag;
        DEBUG = Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void d(String format, Object... args) {
        if (DEBUG) {
            // Logs only the formatted text; Volley prefixes thread and caller.
            Log.d(TAG, String.format(Locale.US, format, args));
        }
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(TAG, String.format(Locale.US, format, args));
    }
}
