/*
 * Gson-mapped record of a form submission: who submitted it and when, decline state and notes,
 * page numbers and field values. The submit time defaults to the moment of construction when JSON
 * omits it.
 */
package com.sollaren.customappbuilder.models

import android.content.Context

import com.sollaren.federal.R
import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

data class TransferSubmission(
        @SerializedName("FormStatusId")
        var formStatusId: Long = -1,
        @SerializedName("SubmittedByUser")
        var submittedByUser: TransferUser = TransferUser(),
        @SerializedName("Submitted")
        var submitted: DateTime = DateTime.now(),
        @SerializedName("Declined")
        var declined: Boolean = false,
        @SerializedName("DeclinedByUser")
        var declinedByUser: TransferUser = TransferUser(),
        @SerializedName("DeclineNotes")
        var declineNotes: String = "",
        @SerializedName("Pages")
        var pages: MutableList<Int> = mutableListOf(),
        @SerializedName("FieldsValues")
        var fieldValues: MutableList<FormFieldData> = mutableListOf()
) : BaseModel() {
    fun getFormData(): FormData {
        // The new FormData gets this submission's field value entries appended.
        val formData = FormData()
        formData.fieldValues.addAll(this.fieldValues)
        return formData
    }

    /**
     * Picks the decliner's name when declined, otherwise the submitter's; with a default
     * TransferUser the name is empty, so the label shows a blank name.
     */
    fun getTransferStatusLabel(context: Context): String {
        if (this.declined) {
            return context.getString(R.string.declined_by, this.declinedByUser.name)
        } else {
            return context.getString(R.string.transferred_from, this.submittedByUser.name)
        }
    }
}
