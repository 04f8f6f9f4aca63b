/*
 * Request body mapping UserIds to Int user IDs and GroupIds to Long group IDs.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferUsersRequest(
        @SerializedName("UserIds")
        var userIds: List<Int>? = null,
        @SerializedName("GroupIds")
        var groupIds: List<Long>? = null
) : BaseModel()
