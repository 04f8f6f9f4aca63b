/*
 * One api_key entry; GoogleServices uses the current_key of the first.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class ApiKey(
        @SerializedName("current_key")
        val currentKey: String = ""
)
