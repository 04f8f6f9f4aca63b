/*
 * Gson model carrying a user time, defaulting to the moment of construction, and an optional
 * Position.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class SignoutRequest(
        @SerializedName(value = "Usertime") var userTime: DateTime = DateTime.now(),
        @SerializedName(value = "Position") var position: Position? = Position()
) : BaseModel()
