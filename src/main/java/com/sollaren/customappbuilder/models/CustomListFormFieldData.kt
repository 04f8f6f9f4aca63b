/*
 * Settings for a form field fed from a list column, which can be made distinct and narrowed by
 * filter definitions; the filter list may be null.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFormFieldData(
    @SerializedName("CompanyModuleId")
    var companyModuleId: Long = -1,
    @SerializedName("ColumnIndex")
    var columnIndex: Int = -1,
    @SerializedName("Distinct")
    var distinct: Boolean = false,
    @SerializedName("Filter")
    var filter: List<CustomListFilterDefinition>? = null
)
