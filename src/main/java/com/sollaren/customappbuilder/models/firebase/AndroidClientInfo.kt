/*
 * Package name of a client entry, matched against appId by GoogleServices.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class AndroidClientInfo(
        @SerializedName("package_name")
        val packageName: String = ""
)
