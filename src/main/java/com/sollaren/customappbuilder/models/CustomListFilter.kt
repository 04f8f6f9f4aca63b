/*
 * One filter: a column index, an integer condition code and the value to compare against.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFilter(
    @SerializedName("FilterColumnIndex")
    var filterColumnIndex: Int,
    @SerializedName("FilterCondition")
    var filterCondition: Int,
    @SerializedName("FilterValue")
    var filterValue: String
)
