/*
 * One cell value tagged with its column index, read from JSON by Gson.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListDataValue(
    @SerializedName("ColumnIndex")
    var columnIndex: Int = 1,
    @SerializedName("Value")
    var value: String = ""
)
