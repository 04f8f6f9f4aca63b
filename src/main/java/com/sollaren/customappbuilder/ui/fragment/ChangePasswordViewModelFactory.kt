/*
 * Builds a ChangePasswordViewModel with its three dependencies for ViewModelProvider, always
 * passing on the application context.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.transport.ICabApiClient

class ChangePasswordViewModelFactory(private val context: Context,
                                     private val dataAccess: IDataAccess,
                                     private val cabApiClient: ICabApiClient)
    : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is not consulted: whatever class is asked for, a ChangePasswordViewModel is
     * returned through an unchecked cast.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {

        // Pass the application context to the constructor.
        return ChangePasswordViewModel(context.applicationContext, dataAccess, cabApiClient) as T
    }
}
