/*
 * Gson-mapped user reference by id and name; defaults are -1 and empty.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferUser(
        @SerializedName("Id")
        var id: Int = -1,
        @SerializedName("Name")
        var name: String = ""
) : BaseModel()
