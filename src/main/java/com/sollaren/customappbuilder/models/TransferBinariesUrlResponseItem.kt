/*
 * One response entry matching a form header and binary id to medium, large and original URLs.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferBinariesUrlResponseItem(
    @SerializedName(value = "FormHeaderId")
    var formHeaderId: Long = -1,
    @SerializedName(value = "BinaryId")
    var binaryId: String = "",
    @SerializedName(value = "MediumUrl")
    var mediumUrl: String = "",
    @SerializedName(value = "LargeUrl")
    var largeUrl: String = "",
    @SerializedName(value = "OriginalUrl")
    var originalUrl: String = ""
) : BaseModel()
