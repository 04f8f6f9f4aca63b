/*
 * Builds Joda-Time formatters whose patterns follow the device locale and its 12/24-hour setting.
 * Date patterns are taken from the default-locale SimpleDateFormat for the chosen style, time
 * patterns from Android's best-pattern lookup or fixed fallbacks, and date-time formatters join
 * the two with a single space. The public getters only choose a style pair, and each call re-reads
 * the locale and hour setting.
 */
package com.sollaren.customappbuilder.utilities

import android.content.Context
import android.os.Build

import java.text.SimpleDateFormat
import java.util.Locale

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateTimeFormatHelper {
    /**
     * Style values accepted by sdfStyle; any other number falls back to SHORT there.
     */
    const val FULL = 3
    const val LONG = 2
    const val MEDIUM = 1
    const val SHORT = 0

    private const val TIME_FORMAT_12 = "h:mm a"
    private const val TIME_FORMAT_24 = "HH:mm"

    // Maps this helper's styles to the java.text style constants
    private fun sdfStyle(style: Int) : Int {
        return when (style) {
            SHORT -> {SimpleDateFormat.SHORT}
            MEDIUM -> {SimpleDateFormat.MEDIUM}
            LONG -> {SimpleDateFormat.LONG}
            FULL -> {SimpleDateFormat.FULL}
            else -> {SimpleDateFormat.SHORT}
        }
    }

    private fun getDateFormatter(context: Context, style: Int) : DateTimeFormatter {
        // Reuses the platform's pattern for the style so Joda prints dates the way java.text would
        // for the current locale.
        val sdf = SimpleDateFormat.getDateInstance(sdfStyle(style)) as SimpleDateFormat
        val pattern = sdf.toPattern()

        return DateTimeFormat.forPattern(pattern)
    }

    private fun getDateTimeFormatter(context: Context, dateStyle: Int, timeStyle: Int): DateTimeFormatter {
        val sdf = SimpleDateFormat.getDateInstance(sdfStyle(dateStyle)) as SimpleDateFormat
        val pattern = sdf.toPattern()

        val timePattern = getTimePattern(context, timeStyle)

        // Example: a date pattern such as "M/d/yy" plus a 12-hour short time "h:mm a" yields
        // "M/d/yy h:mm a".
        return DateTimeFormat.forPattern("$pattern $timePattern")
    }

    private fun getTimeFormatter(context: Context, timeStyle: Int): DateTimeFormatter {
        return DateTimeFormat.forPattern(getTimePattern(context, timeStyle))
    }

    private fun getTimePattern(context: Context, timeStyle: Int): String {
        val is24Hour = android.text.format.DateFormat.is24HourFormat(context)

        val timePattern:String

        // getBestDateTimePattern needs API 18, so older devices get the fixed patterns, which
        // never include seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            timePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
                when(timeStyle) {
                    // Only SHORT drops seconds; MEDIUM, LONG and FULL all request seconds, and h
                    // or H follows the user's hour setting.
                    SHORT -> if (is24Hour) "Hm" else "hm"
                    else -> if (is24Hour) "Hms" else "hms"
                }
            )
        }
        else {
            timePattern = if (is24Hour) TIME_FORMAT_24 else TIME_FORMAT_12
        }

        return timePattern
    }

    fun getFullDateFormatter(context: Context) : DateTimeFormatter {
        return getDateFormatter(context, FULL)
    }

    fun getFullDateShortTimeFormatter(context: Context) : DateTimeFormatter {
        return getDateTimeFormatter(context, FULL, SHORT)
    }

    fun getLongDateShortTimeFormatter(context: Context) : DateTimeFormatter {
        return getDateTimeFormatter(context, LONG, SHORT)
    }

    fun getShortDateFormatter(context: Context) : DateTimeFormatter {
        return getDateFormatter(context, SHORT)
    }

    fun getShortDateTimeFormatter(context: Context) : DateTimeFormatter {
        return getDateTimeFormatter(context, SHORT, SHORT)
    }

    fun getShortTimeFormatter(context: Context) : DateTimeFormatter {
        return getTimeFormatter(context, SHORT)
    }
}
