/*
 * Builds a URL query string for a password change from the old and new passwords and an optional
 * session ID, URL-encoding each value.
 */
package com.sollaren.customappbuilder.models

import java.net.URLEncoder
import java.util.Locale

data class ChangePasswordRequest(

    var oldPassword: String,
    var newPassword: String,
    var sessionID: String? = null

) : BaseModel() {
    override fun toString(): String {
        return when {
            // SessionID is added only when a session ID is set; otherwise the string carries just
            // the two passwords, e.g. "?OldPassword=a+b&NewPassword=c".
            sessionID != null -> String.format(
                Locale.US,
                "?OldPassword=%s&NewPassword=%s&SessionID=%s",
                encode(oldPassword),
                encode(newPassword),
                encode(sessionID!!)
            )
            else              -> String.format(
                Locale.US,
                "?OldPassword=%s&NewPassword=%s",
                encode(oldPassword),
                encode(newPassword)
            )
        }
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }
}
