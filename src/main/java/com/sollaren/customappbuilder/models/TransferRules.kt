/*
 * Gson-mapped transfer rules: user ids, group ids, and a flag for returning to the first page.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferRules(
        @SerializedName("GotoFirstPage")
        var gotoFirstPage: Boolean = false,
        @SerializedName("UserIds")
        var userIds: List<Int> = mutableListOf(),
        @SerializedName("GroupIds")
        var groupIds: List<Long> = mutableListOf()
) : BaseModel() {
    /**
     * True only with no groups and exactly one user, e.g. userIds [7] with groupIds [] gives true.
     */
    fun toSingleUser(): Boolean {
        return groupIds.isEmpty() && userIds.size == 1
    }
}
