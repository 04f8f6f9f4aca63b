/*
 * Client entry pairing client_info with its api_key list; GoogleServices selects clients by
 * package name.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class Client(
        @SerializedName("client_info")
        val clientInfo: ClientInfo = ClientInfo(),
        @SerializedName("api_key")
        val apiKeys: List<ApiKey> = ArrayList()
)
