/*
 * Gson-mapped reply for active transfers, holding the forms and their definitions, each defaulting
 * to an empty list.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class ActiveTransfersResponse(

    @SerializedName("Forms")
    var forms: List<TransferForm> = ArrayList(),

    @SerializedName("FormDefinitions")
    var formDefinitions: List<TransferFormDefinition> = ArrayList()

) : BaseModel()
