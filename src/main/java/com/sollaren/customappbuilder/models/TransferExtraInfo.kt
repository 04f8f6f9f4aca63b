/*
 * Builds a display label and a decline-or-cancel flag for the transfer action held in a form's
 * data, with label text taken from Android string resources. The factory picks one string per
 * action type and pairs it with the transfer's own flag.
 */
package com.sollaren.customappbuilder.models

import android.content.Context
import com.sollaren.federal.R

data class TransferExtraInfo(
    var actionLabel: String = "",
    var declineOrCancel: Boolean = false
) : BaseModel() {
    companion object {
        @JvmStatic
        fun create(context: Context, form: TransferForm?, formData: FormData): TransferExtraInfo {
            val transfer = formData.transfer
            // This when has no else branch, so every action type must have its own case here.
            val label = when (transfer.action) {
                TransferActionType.Transfer -> context.resources.getString(R.string.transferred_to, transfer.toUserName)
                // When form is null, an empty string fills the declined-to name in the format.
                TransferActionType.Decline -> context.resources.getString(R.string.declined_back_to, form?.getDeclineToUserName() ?: "")
                TransferActionType.Cancel -> context.resources.getString(R.string.cancelled)
                TransferActionType.Submit -> context.resources.getString(R.string.transferred)
                TransferActionType.Complete -> context.resources.getString(R.string.completed)
            }
            return TransferExtraInfo(label, transfer.isDeclineOrCancel)
        }
    }
}
