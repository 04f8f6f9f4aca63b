/*
 * Reports the current time, together with whether the automatic time and automatic time zone
 * settings are both on. It also lets a caller pin the clock to a fixed value. getSystemTime
 * rereads both settings on every call and takes the time from currentTimeMillis, which prefers a
 * pinned value.
 */
package com.sollaren.customappbuilder.utilities

import android.content.Context
import android.os.Build
import android.provider.Settings

class SystemTimeProvider(val context : Context) {
    data class TimeResult(
        val timeUtc : Long,
        val isValid : Boolean,
        val autoTimeEnabled : Boolean,
        val autoTimeZoneEnabled : Boolean
    )

    /**
     * -1 means no pinned time, so passing -1 to setCurrentTimeMillis returns to the system clock.
     */
    private var millis = -1L

    fun getSystemTime() : TimeResult
    {
        val timeEnabled = autoTimeEnabled
        val timeZoneEnabled = autoTimeZoneEnabled
        // The result is valid only when both settings read 1. A missing setting defaults to 0 and
        // so makes it invalid.
        val isValid = timeEnabled && timeZoneEnabled

        return TimeResult(
            currentTimeMillis,
            isValid,
            timeEnabled,
            timeZoneEnabled
        )
    }

    fun setCurrentTimeMillis(millis : Long) {
        this.millis = millis
    }

    private val autoTimeEnabled: Boolean
        get()
        {
            val cr = context.applicationContext.contentResolver
            // On API 16 and lower the setting is read from Settings.System, and on later versions
            // from Settings.Global.
            return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
                Settings.System.getInt(cr, Settings.System.AUTO_TIME, 0) == 1
            else
                Settings.Global.getInt(cr, Settings.Global.AUTO_TIME, 0) == 1
        }

    private val autoTimeZoneEnabled: Boolean
        get()
        {
            val cr = context.applicationContext.contentResolver
            return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
                Settings.System.getInt(cr, Settings.System.AUTO_TIME_ZONE, 0) == 1
            else
                Settings.Global.getInt(cr, Settings.Global.AUTO_TIME_ZONE, 0) == 1
        }

    // A value set through setCurrentTimeMillis overrides the system clock
    private val currentTimeMillis: Long
        get() {
            return if (millis == -1L)
                System.currentTimeMillis()
            else
                millis
        }
}
