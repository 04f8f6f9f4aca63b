package com.sollaren.customappbuilder.models

import android.content.Context
import com.sollaren.federal.R
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.joda.time.DateTime

data class TransferForm(
        @SerializedName("FormHeaderId")
        var formHeaderId: Long = -1L,
        @SerializedName("CompanyModuleId")
        var companyModuleId: Long = -1L,
        @SerializedName("ModuleVersion")
        var version: String = "",
        @SerializedName("Created")
        var created: DateTime = DateTime.now(),
        @SerializedName("Submissions")
        var submissions: MutableList<TransferSubmission> = ArrayList(),
        var name: String = "",
        var description: String = "",
        var syncStatus: SyncStatusType = SyncStatusType.New,
        var deleted: Boolean = false,
        var deletedTimestamp: DateTime = DateTime(0L),
        var lastUserName: String = "",
        var lastUserId: Int = -1,
        var lastSubmitted: DateTime = DateTime(0L),
        var lastFormStatusId: Long = -1L,
        var declined: Boolean = false,
        var draftSaved: Boolean = false
): BaseModel(), Serializable {

        fun addSubmissionsToFormData(formData: FormData) {
                for (transferSubmission in submissions) {
                        formData.fieldValues.addAll(transferSubmission.fieldValues)
                }
        }

        fun getDeclineNotes(): String {
                // Only the first submission's notes are used.
                return submissions.firstOrNull()?.declineNotes ?: ""
        }

        fun getDeclineToUserName(): String {
                // Decline transfer point returns user to last non-declined user
                if (!submissions.isNullOrEmpty()) {
                        // Scans from the newest submission; empty when every submission is
                        // declined.
                        for (i in submissions.size - 1 downTo 0) {
                                val submission = submissions[i]
                                if (!submission.declined) {
                                        return submission.submittedByUser.name
                                }
                        }
                }
                return ""
        }

        /**
         * Counts visible transfer pages until it reaches the one matching the submission count,
         * then returns the page just before it. With 2 submissions and visible transfer pages at 3
         * and 6, this gives 5. Returns -1 when there are no submissions or too few visible
         * transfer pages.
         */
        fun getLastReceivedTransferPageNumber(form: Form, formData: FormData): Int {
                if (submissions.isNotEmpty()) {
                        var subLoopCount = submissions.size
                        for ((pageIndex, page) in form.pages.withIndex()) {
                                if (page.isTransferPage) {
                                        val pageValue = formData.findPageValue(page.index)
                                        // A page with no stored value is treated as visible.
                                        if (pageValue == null || !pageValue.isHidden) {
                                                if (--subLoopCount == 0) {
                                                        return pageIndex - 1
                                                }
                                        }
                                }
                        }
                }
                return -1
        }

        /**
         * Returns the submission of the first visible transfer page after pageIndex. With visible
         * transfer pages at 3 and 6, pageIndex 4 maps to submissions[1].
         */
        fun getSubmissionForPage(position: Int, pageIndex: Int, form: Form, formData: FormData): TransferSubmission? {
                var subInfoIndex = 0
                for ((index, page) in form.pages.withIndex()) {
                        if (page.isTransferPage) {
                                val pageValue = formData.findPageValue(page.index)
                                if (pageValue == null || !pageValue.isHidden) {
                                        if (pageIndex < index) {
                                                return submissions[subInfoIndex]
                                        }
                                        subInfoIndex++
                                }
                        }
                }
                return null
        }

        fun getTransferStatusLabel(context: Context): String {
                return if (declined) {
                        context.getString(R.string.declined_by, lastUserName)
                } else {
                        context.getString(R.string.transferred_from, lastUserName)
                }
        }

        fun isFirstUser(): Boolean {
                // True only for a declined form with at most one submission.
                return submissions.size <= 1 && declined
        }

        fun removeSectionFieldsFromSubmissions() {
                for (ts in submissions) {
                        ts.fieldValues.removeAll { fv -> fv.isSectionField }
                }
        }

        companion object {
                /**
                 * Changing this breaks deserialization of previously serialized instances.
                 */
                private const val serialVersionUID = 1L

                @JvmStatic
                fun getNextVisibleTransferPointPage(form: Form, formData: FormData, transferForm: TransferForm?): FormPage? {
                    val pageNumber = getNextVisibleTransferPointPageNumber(form, formData, transferForm)
                    if (pageNumber != -1) {
                            return form.pages[pageNumber]
                    }
                    return null
                }

                @JvmStatic
                fun getNextVisibleTransferPointPageNumber(form: Form, formData: FormData, transferForm: TransferForm?): Int {
                    val formPages = form.pages
                    val numSubmissions = if (transferForm?.declined == true) {
                            // If declined by current user need to revert form back to previous user
                            (transferForm.submissions.size - 1)
                    } else {
                            transferForm?.submissions?.size ?: 0
                    }
                    var subInfoIndex = 0

                    for ((index, formPage) in formPages.withIndex()) {
                            if (formPage.isTransferPage) {
                                    val pageValue = formData.findPageValue(formPage.index)
                                    if (pageValue == null || !pageValue.isHidden) {
                                            // The index only advances for visible transfer pages,
                                            // so hidden ones never consume a submission.
                                            if (numSubmissions > subInfoIndex++) {
                                                    // This transfer point has already been completed
                                                    // with either a submission or a decline
                                                    continue
                                            }
                                            return index
                                    }
                            }
                    }
                    return -1
                }

                @JvmStatic
                fun getPrevVisibleTransferPointPageNumber(position: Int, form: Form, formData: FormData): Int {
                    var pageNumber = position
                    val formPages = form.pages
                    // -1 means start from the end of the form.
                    if (pageNumber == -1) {
                            pageNumber = formPages.size
                    }
                    // Pre-decrement excludes the page at position itself.
                    while (--pageNumber >= 0) {
                            val formPage = formPages[pageNumber]
                            if (formPage.isTransferPage) {
                                    val pageValue = formData.findPageValue(formPage.index)
                                    if (pageValue == null || !pageValue.isHidden) {
                                            return pageNumber
                                    }
                            }
                    }
                    return -1
                }
        }
}
