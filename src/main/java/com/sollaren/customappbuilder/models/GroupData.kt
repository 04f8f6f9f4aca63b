/*
 * Wraps the group list that Gson reads under the Groups key.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class GroupData(
        @SerializedName("Groups")
        var groups: List<Group>? = listOf()
)
