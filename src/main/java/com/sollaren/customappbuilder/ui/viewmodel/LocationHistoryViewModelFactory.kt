package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.sollaren.customappbuilder.data.IDataAccess

/**
 * Factory that creates a [LocationHistoryViewModel].
 * @param context The context.
 * @param dataAccess An implementation of [IDataAccess].
 */
class LocationHistoryViewModelFactory(
    private val context: Context, private val dataAccess: IDataAccess
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so this always returns a LocationHistoryViewModel; the
        // application context is passed instead of one that may belong to an activity.
        return LocationHistoryViewModel(
            context.applicationContext, dataAccess
        ) as T
    }
}
