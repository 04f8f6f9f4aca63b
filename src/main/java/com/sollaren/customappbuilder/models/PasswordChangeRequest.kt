/*
 * Request body for a password change, mapped by Gson to capitalized JSON keys; the session id
 * defaults to null when not given.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PasswordChangeRequest(
    @SerializedName(value = "OldPassword") var oldPassword: String,
    @SerializedName(value = "NewPassword") var newPassword: String,
    @SerializedName(value = "SessionId") var sessionID: String? = null
) : BaseModel(), Serializable {
    companion object {
        /**
         * A fixed serialVersionUID keeps Java serialization stable across builds.
         */
        private const val serialVersionUID: Long = 1L
    }
}
