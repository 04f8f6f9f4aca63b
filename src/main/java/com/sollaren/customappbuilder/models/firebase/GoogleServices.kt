/*
 * Models the google-services JSON layout and turns one project's asset into FirebaseOptions.
 * createFirebaseOptions reads the asset named after projectName, parses it into this tree of
 * GoogleServices, ProjectInfo and Client objects, and picks the client whose package name equals
 * appId. It then joins that client's key and application ID with the project-wide fields. Any
 * exception while reading, parsing or building is logged and yields null.
 */
package com.sollaren.customappbuilder.models.firebase

import android.content.res.AssetManager
import android.util.Log

import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.utilities.Utilities
import com.google.firebase.FirebaseOptions
import com.google.gson.annotations.SerializedName

data class GoogleServices(
        @SerializedName("project_info")
        val projectInfo: ProjectInfo = ProjectInfo(),
        @SerializedName("client")
        val clients: List<Client> = ArrayList(),
        @SerializedName("configuration_version")
        val configurationVersion: String = ""
) : BaseModel() {

    companion object {
        // Builds Firebase options from the "<projectName>-google-services.json" asset for the client whose package matches appId
        @JvmStatic
        fun createFirebaseOptions(assetManager: AssetManager, projectName: String, appId: String): FirebaseOptions? {
            try {
                val json = Utilities.readStringAsset("$projectName-google-services.json", assetManager)
                val googleServices = BaseModel.fromJson(json, GoogleServices::class.java)
                val projectInfo = googleServices.projectInfo
                // If several clients share a package name, the first one wins; no match skips to
                // the null return without logging anything.
                val client = googleServices.clients.firstOrNull { it.clientInfo.androidClientInfo.packageName == appId }
                if (client != null) {
                    val builder = FirebaseOptions.Builder()
                    // Only the first API key is used; an empty list throws here and ends in the
                    // catch.
                    builder.setApiKey(client.apiKeys[0].currentKey)
                    builder.setApplicationId(client.clientInfo.mobileSdkAppId)
                    builder.setDatabaseUrl(projectInfo.firebaseUrl)
                    builder.setGcmSenderId(projectInfo.projectNumber)
                    builder.setProjectId(projectInfo.projectId)
                    builder.setStorageBucket(projectInfo.storageBucket)
                    return builder.build()
                }
            } catch (e: Exception) {
                Log.d("FCM", "", e)
            }
            return null
        }
    }
}
