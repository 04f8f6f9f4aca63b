/*
 * Builds a one-line debug description of an Android Location, in the form Location[provider
 * lat,long ...]. Latitude and longitude pass through sanitizeLatLong, so outside internal builds
 * both become LocationData.LOCATION_MASK_TEXT. Both methods are static on the companion, so Java
 * callers need no instance.
 */
package com.sollaren.customappbuilder.utilities

import android.location.Location
import android.os.Build

import com.sollaren.customappbuilder.models.LocationData

class SanitizedLocationUtility {
    companion object {
        /**
         * Returns the coordinate as text on internal builds, otherwise the location mask text.
         */
        @JvmStatic
        fun sanitizeLatLong(value: Double): String {
            // The build check runs on every call and is the only thing that decides the output, so
            // the same value, say 47.5, prints as "47.5" internally and as the mask text
            // otherwise.
            return if (BuildConfigUtils.isCabInternal())
                value.toString()
            else
                LocationData.LOCATION_MASK_TEXT
        }

        /**
         * Returns a string to provide debug feedback on a location.
         * This is similar to Location::toString but with location lat/long data passed through sanitizeLatLong
         */
        @JvmStatic
        fun toString(location: Location): String {
            val builder = StringBuilder()
            builder.append("Location[")
            builder.append(location.getProvider())
            // Both coordinates go through the same check, so they are either both shown, as in "
            // gps 47.5,-122.3", or both masked.
            builder.append(
                java.lang.String.format(
                    " %s,%s",
                    sanitizeLatLong(location.getLatitude()),
                    sanitizeLatLong(location.getLongitude())
                )
            )

            if (location.hasAccuracy()) {
                // %.0f rounds to whole metres, so an accuracy of 12.6 prints as hAcc=13. A missing
                // accuracy prints ??? rather than 0.
                builder.append(java.lang.String.format(" hAcc=%.0f", location.getAccuracy()))
            } else {
                builder.append(" hAcc=???")
            }

            // Only a zero fix time is flagged, and any other time adds nothing to the text.
            if (location.getTime() == 0L) {
                builder.append(" t=?!?")
            }

            if (location.hasAltitude()) {
                builder.append(" alt=")
                builder.append(location.getAltitude())
            }

            if (location.hasSpeed()) {
                builder.append(" vel=")
                builder.append(location.getSpeed())
            }

            if (location.hasBearing()) {
                builder.append(" bear=")
                builder.append(location.getBearing())
            }

            // The SDK check comes first, so the accuracy getters from API 26 are never called on
            // older devices, which always print ???.
            if (Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()) {
                builder.append(java.lang.String.format(" vAcc=%.0f", location.verticalAccuracyMeters))
            } else {
                builder.append(" vAcc=???")
            }

            if (Build.VERSION.SDK_INT >= 26 && location.hasSpeedAccuracy()) {
                builder.append(java.lang.String.format(" sAcc=%.0f", location.speedAccuracyMetersPerSecond))
            } else {
                builder.append(" sAcc=???")
            }

            if (Build.VERSION.SDK_INT >= 26 && location.hasBearingAccuracy()) {
                builder.append(java.lang.String.format(" bAcc=%.0f", location.bearingAccuracyDegrees))
            } else {
                builder.append(" bAcc=???")
            }

            if (location.isFromMockProvider()) {
                builder.append("mock")
            }

            // The Bundle is appended through its own toString inside braces. Without extras, the
            // closing bracket follows directly.
            if (location.getExtras() != null) {
                builder.append(" {")
                builder.append(location.getExtras())
                builder.append('}')
            }
            builder.append(']')
            return builder.toString()
        }
    }
}
