package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleManager {
    private LocaleManager() {}

    /**
     * Takes a 'lang-country' and sets it as the current Locale for this application.
     * @param context Context
     * @param lang an two-letter ISO 639-1 code, optionally followed by "-", followed by a two-letter ISO 3166-1 alpha-2 code
     */
    public static void setLocale(Context context, String lang) {
        if (!TextUtils.isEmpty (lang)) {
            // "en-US" gives language "en" and country "US". "en" gives a null country. Anything
            // after a second hyphen is dropped, and a string without a hyphen is taken whole as
            // the language.
            String[] localeParts = lang.split ("-");
            updateResources(context, localeParts[0], localeParts.length > 1 ? localeParts[1] : null);
        }
    }

    /**
     * Takes a 'lang' (and a 'country' optional) and sets it as the current Locale for this application.
     * @param context Context
     * @param language an two-letter ISO 639-1 code, or null
     * @param country an two-letter ISO 3166-1 alpha-2 code, or null
     */
    private static void updateResources(Context context, String language, String country) {
        Locale locale;

        if (TextUtils.isEmpty(country)) {
            locale = new Locale(language);
        }
        else {
            locale = new Locale(language, country);
        }

        // Also changes the JVM default, so formatting that takes no explicit locale follows the
        // app language.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();

        config.locale = locale;

        // Applies the locale to this context's Resources, so later string lookups through it use
        // the new language.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
