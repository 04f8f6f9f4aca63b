/*
 * Wraps a list of binary items, serialized as Binaries, starting empty so callers can append.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferBinariesUrlRequest(
        @SerializedName(value = "Binaries") var binaries: MutableList<TransferBinariesUrlRequestItem> = mutableListOf()
): BaseModel()
