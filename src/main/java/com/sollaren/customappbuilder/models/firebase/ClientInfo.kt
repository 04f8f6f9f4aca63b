/*
 * Client identity: mobilesdk_app_id becomes the Firebase application ID; android_client_info
 * carries the package name.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class ClientInfo(
        @SerializedName("mobilesdk_app_id")
        val mobileSdkAppId: String = "",
        @SerializedName("android_client_info")
        val androidClientInfo: AndroidClientInfo = AndroidClientInfo()
)
