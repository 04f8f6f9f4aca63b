/*
 * Each function sends one event with a fixed name to App Center Analytics through the private
 * track helper. Most functions send no properties. customListError, customListSelection and
 * zeroSizeBinaryFileIssue also send a map of string properties, because the App Center call takes
 * String values only.
 */
package com.sollaren.customappbuilder.analytics

import com.microsoft.appcenter.analytics.Analytics as AppCenterAnalytics

/**
 * App events sent to App Center Analytics. Nothing is sent until MainApp has started App Center.
 */
object Analytics {
    /**
     * Properties default to null, so a plain event is sent with no property map at all.
     */
    private fun track(event: String, properties: Map<String, String>? = null) {
        AppCenterAnalytics.trackEvent(event, properties)
    }

    fun webPortal() = track("Web Portal")

    fun SubmissionHistoryListView() = track("Submission History List View")

    fun SubmissionHistoryItemView() = track("Submission History Item View")

    fun formOpened() = track("Form Opened")

    fun formDraftOpened() = track("Form Draft Opened")

    fun formDraftSavedFirst() = track("Form Draft Saved First")

    fun formDraftSavedAgain() = track("Form Draft Saved Again")

    fun formSubmit() = track("Form Submit")

    fun formTransferred() = track("Form Transferred")

    fun formTransferredNoUser() = track("Form Transferred No User")

    fun transferOpened() = track("Transfer Opened")

    fun transferDraftOpened() = track("Transfer Draft Opened")

    fun transferDraftSavedFirst() = track("Transfer Draft Saved First")

    fun transferDraftSavedAgain() = track("Transfer Draft Saved Again")

    fun transferCompleted() = track("Transfer Completed")

    fun transferCancelled() = track("Transfer Cancelled")

    fun transferDeclined() = track("Transfer Declined")

    fun transferExit() = track("Transfer Exit")

    fun transferUsersNoNetwork() = track("Transfer Users No Network")

    /**
     * Each flag is sent as the text "true" or "false". For example, customListError(true) sends
     * ListNotFound=true, ColumnNotFound=false and DataTypeMismatch=false.
     */
    fun customListError(listNotFound: Boolean, columnNotFound: Boolean = false, dataTypeMismatch: Boolean = false) =
        track("Custom List Error", mapOf(
            "ListNotFound" to listNotFound.toString(),
            "ColumnNotFound" to columnNotFound.toString(),
            "DataTypeMismatch" to dataTypeMismatch.toString()))

    /**
     * The numbers are sent as decimal text. For example, a pageIndex of 2 and a filterLength of 0
     * send "2" and "0".
     */
    fun customListSelection(pageIndex: Int, scannerUsed: Boolean, filteredUsed: Boolean, filterLength: Int) =
        track("Custom List Selection", mapOf(
            "PageIndex" to pageIndex.toString(),
            "ScannerUsed" to scannerUsed.toString(),
            "FilteredUsed" to filteredUsed.toString(),
            "FilterLength" to filterLength.toString()))

    fun customListNoValueInList() = track("Custom List No Value In List")

    fun moduleListReadError() = track("Module List Read Error")

    fun httpRetry() = track("HTTP Retry")

    fun httpNetworkRetry() = track("HTTP Network Retry")

    fun httpWebapiRetry() = track("HTTP WebAPI Retry")

    fun submissionStatusCheckTimeout() = track("Submission Status Check Timeout")

    /**
     * The caller's map is passed through unchanged as the event's properties.
     */
    fun zeroSizeBinaryFileIssue(info: Map<String, String>) = track("Zero Size Binary File Issue", info)
}
