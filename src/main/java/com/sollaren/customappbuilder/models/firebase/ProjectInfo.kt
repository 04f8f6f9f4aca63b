/*
 * Project-wide fields; createFirebaseOptions uses project_number as GCM sender ID, firebase_url as
 * database URL, plus project ID and bucket.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class ProjectInfo(
        @SerializedName("project_number")
        val projectNumber: String = "",
        @SerializedName("firebase_url")
        val firebaseUrl: String = "",
        @SerializedName("project_id")
        val projectId: String = "",
        @SerializedName("storage_bucket")
        val storageBucket: String = ""
)
