/*
 * Gson model holding one nullable policy string read from the JSON key Policy, and also Java
 * serializable.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PasswordPolicy(
    @SerializedName(value = "Policy")
    var policy: String? = null
) : BaseModel(), Serializable {
    companion object {
        private const val serialVersionUID: Long = 1L
    }
}
