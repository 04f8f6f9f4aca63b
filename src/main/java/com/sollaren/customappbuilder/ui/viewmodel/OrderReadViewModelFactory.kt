package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.ui.view.FormFieldDataFormatter

import org.joda.time.format.DateTimeFormatter

/**
 * Factory that creates an [OrderReadViewModel].
 *
 * @param context The context.
 * @param dataAccess An implementation of [IDataAccess].
 * @param fieldDataFormatter The [FormFieldDataFormatter] passed to the view model.
 * @param dateTimeFormatter The [DateTimeFormatter] passed to the view model.
 */
class OrderReadViewModelFactory(
    private val context: Context,
    private val dataAccess: IDataAccess,
    private val fieldDataFormatter: FormFieldDataFormatter,
    private val dateTimeFormatter: DateTimeFormatter
) : ViewModelProvider.Factory {
    /**
     * The cast to T is unchecked and modelClass is never consulted, so the result matches T only
     * when OrderReadViewModel is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The application context is passed rather than the supplied one, which may be an activity
        // that the view model would outlive.
        return OrderReadViewModel(
            context.applicationContext,
            dataAccess,
            fieldDataFormatter,
            dateTimeFormatter
        ) as T
    }
}
