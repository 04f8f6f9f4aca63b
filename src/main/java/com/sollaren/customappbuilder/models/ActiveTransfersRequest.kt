/*
 * Request sent to fetch active transfers, with Gson key names, saying whether to include
 * definitions and which form definitions to exclude.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class ActiveTransfersRequest(

    @SerializedName("IncludeDefinitions")
    var includeDefinitions: Boolean = false,

    @SerializedName("ExcludeFormDefinitions")
    var excludeFormDefinitions: List<ExcludeFormDefinition>? = null

) : BaseModel()
