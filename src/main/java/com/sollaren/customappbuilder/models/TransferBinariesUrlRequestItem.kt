/*
 * Identifies one binary by form header id, form creation time and binary id, plus a data type
 * code.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class TransferBinariesUrlRequestItem(
    @SerializedName(value = "FormHeaderId")
    var formHeaderId: Long = -1,
    @SerializedName(value = "FormCreatedUtc")
    var formCreatedUtc: DateTime = DateTime(0L),
    @SerializedName(value = "BinaryId")
    var binaryId: String = "",
    @SerializedName(value = "DataType")
    var dataType: Int = 0
) : BaseModel()
