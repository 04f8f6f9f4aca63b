/*
 * Model for a transfer action aimed at a user id, with notes and a new-form flag; getters classify
 * the action.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Transfer(
    @SerializedName(value = "ToUserId")
    var toUserId: Int = -1,
    var toUserName: String = "",
    @SerializedName(value = "Action")
    var action: TransferActionType = TransferActionType.Transfer,
    @SerializedName(value = "Notes")
    var notes: String? = null,
    @SerializedName(value = "NewForm")
    var newForm: Boolean = false,
) : BaseModel(), Serializable {

    val isCancel: Boolean
        get() = action == TransferActionType.Cancel

    /**
     * True for Decline or Cancel; Transfer, the default action, gives false.
     */
    val isDeclineOrCancel: Boolean
        get() {
            return action == TransferActionType.Decline
                    || action == TransferActionType.Cancel

        }

    companion object {
        private const val serialVersionUID: Long = 1L
    }

}
