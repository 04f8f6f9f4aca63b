/*
 * Pairs a filter column index with a reference to where the filter value comes from.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFilterDefinition(
    @SerializedName("FilterColumnIndex")
    var filterColumnIndex: Int = -1,
    @SerializedName("FilterValueFieldReference")
    var filterValueFieldReference: String = ""
)
