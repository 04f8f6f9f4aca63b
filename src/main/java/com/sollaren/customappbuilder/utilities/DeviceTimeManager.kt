/*
 * Checks at most once per interval whether the device clock agrees with server UTC time, and warns
 * the user with a dialog when it does not. init must run first to supply data access, the API
 * client and the dialog wrapper; until then checkDeviceTime returns false. The last check time is
 * saved through IDataAccess before the request is sent, so a failed request still counts against
 * the interval. The comparison happens later in the request callback, which reports the result
 * through the Listener.
 */
package com.sollaren.customappbuilder.utilities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.UtcTimeResponse
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.ui.view.AlertDialogWrapper
import com.sollaren.federal.R

import kotlin.math.absoluteValue

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object DeviceTimeManager {

    private val Log: Logger = LoggerFactory.getLogger(DeviceTimeManager::class.java)
    private lateinit var alertDialogWrapper : AlertDialogWrapper
    private lateinit var cabApiClient: ICabApiClient
    private lateinit var dataAccess: IDataAccess

    const val TAG = "com.sollaren.customappbuilder.DeviceTimeManager"
    const val DIALOG_ID = 600
    /**
     * Used while TestManager.fastDeviceTimeCheck is -1; any other value selects the one-minute
     * test interval.
     */
    private const val TIME_CHECK_INTERVAL_MS = 60 * 60 * 1000L // An hour
    private const val TEST_TIME_CHECK_INTERVAL_MS = 60 * 1000L // A minute
    /**
     * Device and server times may differ by up to this much, inclusive, before the clock is
     * treated as wrong.
     */
    private const val DEVICE_TIME_ERROR_TOLERANCE_MS = 60 * 1000L // A minute

    interface Listener {
        /**
         * failed is true when the server time could not be obtained and false when the clock was
         * within tolerance; no call is made when the bad-time dialog is shown instead.
         */
        fun onTimeCheckFinished(failed: Boolean)
    }

    fun init(dataAccess: IDataAccess, cabApiCient: ICabApiClient, alertDialogWrapper: AlertDialogWrapper) {
        this.dataAccess = dataAccess
        this.cabApiClient = cabApiCient
        this.alertDialogWrapper = alertDialogWrapper
    }

    /**
     * Returns whether a check was started, not whether the clock is correct; the outcome arrives
     * later through listener, and activity and fragment are used only to show the dialog.
     */
    fun checkDeviceTime(activity: FragmentActivity?, fragment: Fragment?, listener: Listener?): Boolean {
        var allowed = false

        // Only dataAccess is tested, but init sets all three fields together.
        if (!::dataAccess.isInitialized) {
            Log.error("checkDeviceTime(): Not initialized yet")
            return allowed
        }

        dataAccess.let {
            val lastCheckMs = it.lastDeviceTimeCheckAtMs
            var currentMs = System.currentTimeMillis()
            var diffMs = currentMs - lastCheckMs
            val checkInterval = if (TestManager.fastDeviceTimeCheck==-1) TIME_CHECK_INTERVAL_MS else TEST_TIME_CHECK_INTERVAL_MS
            // Example with an hour interval: last=5,000,000 and now=8,000,000 give 3,000,000, so
            // no check; if the clock is set back so that now=0, the difference is -5,000,000 and
            // its absolute value allows a check.
            allowed = diffMs.absoluteValue >= checkInterval  // Abs handles clock being changed behind   our back.
            Log.debug("checkDeviceTime(): lastCheckMs={}, currentMs={}, diffMs={}, checkAllowed={}", lastCheckMs, currentMs, diffMs, allowed)

            if (allowed) {
                it.saveLastDeviceTimeCheckAtMs(currentMs)

                cabApiClient.getUtcTime(TAG, object: RequestListener{
                    override fun onRequestProgress(progress: String?) {
                    }

                    override fun onRequestSuccess(response: Any?) {
                        if (response!=null && response is UtcTimeResponse) {
                            val serverMs = response.utcDateAndTime.millis
                            currentMs = System.currentTimeMillis()
                            // A positive diff means the device clock is behind the server: server
                            // 100,000 and device 30,000 give 70,000, above the 60,000 tolerance,
                            // so the dialog shows.
                            diffMs = serverMs - currentMs
                            // This should handle time zones, because both times here are milliseconds since January 1, 1970, 00:00:00.000 GMT (Gregorian).
                            val deviceTimeInError = diffMs.absoluteValue > DEVICE_TIME_ERROR_TOLERANCE_MS
                            Log.debug("checkDeviceTime(): serverMs={}, currentMs={}, diffMs={}, badDeviceTime={}", serverMs, currentMs, diffMs, deviceTimeInError)
                            if (deviceTimeInError) {
                                val dialogDisplayResult = alertDialogWrapper.showDialog(DIALOG_ID, TAG, R.string.bad_device_time, activity, fragment)
                                Log.debug("checkDeviceTime(): Dialog show result: {}", dialogDisplayResult.name)
                            }
                            else {
                                listener?.onTimeCheckFinished(false)
                            }
                        }
                        else {
                            Log.error("checkDeviceTime(): Did not get proper time check response")
                            listener?.onTimeCheckFinished(true)
                        }
                    }

                    override fun onRequestError(error: TransportError?) {
                        // Transport errors count as a failed check; the saved check time still
                        // prevents a retry before the interval passes.
                        listener?.onTimeCheckFinished(true)
                    }
                })
            }
        }
        return allowed
    }

}
