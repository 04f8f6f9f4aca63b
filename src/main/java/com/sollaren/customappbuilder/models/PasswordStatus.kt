/*
 * Carries the password status sent by the server and derives how many days remain before expiry,
 * counted from server time rather than the device clock.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.joda.time.DateTime
import org.joda.time.Days

data class PasswordStatus(
    @SerializedName("changeRequired") var changeRequired: Boolean,
    @SerializedName("expireTimeUtc") var expireTimeUtc: DateTime,
    @SerializedName("serverTimeUtc") var serverTimeUtc: DateTime
) : BaseModel(), Serializable {

    fun getPasswordExpirationDays(): Int {
        // daysBetween counts only whole days, so 36 hours gives 1.
        val daysBetween = Days.daysBetween(serverTimeUtc, expireTimeUtc).days

        // An expiry already passed, such as -2 days, or a forced change both give 0.
        if (daysBetween < 0 || changeRequired) {
            return 0
        }

        return daysBetween
    }

    companion object {
        private const val serialVersionUID: Long = 1L
    }
}
