/*
 * Response mapping the UtcDateAndTime JSON key to a non-null Joda DateTime.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

data class UtcTimeResponse  (
    @SerializedName("UtcDateAndTime")
    var utcDateAndTime: DateTime
) : BaseModel()
