/*
 * Gson-mapped payload holding a version string and the list's data rows.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListData(
    @SerializedName("Version")
    var version: String = "",
    @SerializedName("Data")
    var data: List<CustomListDataRow>
) : BaseModel()
