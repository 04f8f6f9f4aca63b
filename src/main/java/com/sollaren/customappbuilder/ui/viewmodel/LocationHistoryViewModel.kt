package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.LocationHistoryItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The [ViewModel] for the location history.
 * @param context The context.
 * @param dataAccess An implementation of [IDataAccess].
 */
@SuppressLint("StaticFieldLeak")
class LocationHistoryViewModel(
    context: Context, val dataAccess: IDataAccess
) : ViewModel() {
    private val historyData = MutableLiveData<List<LocationHistoryItem>>()
    val history: LiveData<List<LocationHistoryItem>> = historyData


    /**
     * Each call starts a separate read; all are cancelled when the view model is cleared.
     */
    fun launchReadLocationHistory() {
        viewModelScope.launch {
            readLocationHistory()
        }
    }

    /**
     * Read the location history from the database and set it to the LiveData
     */
    private suspend fun readLocationHistory() {
        // The query runs on the IO dispatcher, but the value is assigned after returning to the
        // scope's main dispatcher, where setting LiveData.value is allowed.
        historyData.value = withContext(Dispatchers.IO) {
            dataAccess.getLocationHistory()
        }
    }
}
