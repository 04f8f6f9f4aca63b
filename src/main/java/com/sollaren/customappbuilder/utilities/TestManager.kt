/*
 * Lets test commands, sent as a broadcast, set debug flags or trigger failures at runtime. The
 * receiver is registered in the object's init block, so it exists only once something first
 * touches TestManager. Each intent is dispatched by its mode extra in handleBroadcast. Flags start
 * at DISABLED and keep their values until another broadcast changes them or the process ends.
 */
package com.sollaren.customappbuilder.utilities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import app.ui.ids.reporting.ErrorReporter

import com.sollaren.customappbuilder.jobs.PasswordStatusJob
import com.sollaren.customappbuilder.main.MainApp

import org.slf4j.LoggerFactory

object TestManager {
    private val Log = LoggerFactory.getLogger(TestManager::class.java)

    private const val MODE = "mode"
    private const val ENABLED_ARG = "en"
    private const val DAYS_ARG = "days"

    private const val FORCE_CRASH = "force_crash"
    private const val FORCE_ERROR = "force_error"
    private const val ROOT_TEST_MODE_ARG = "rtm"
    private const val PASSWORD_EXPIRE_DAYS_MODE_ARG = "ped"
    private const val MANGLE_INTENT_ACTION = "mia"
    private const val FAST_DEVICE_TIME_CHECK = "fdtc"
    private const val DISABLE_TRANSFER_TIME_CHECK = "dttc"

    /**
     * Missing extras fall back to DISABLED, so a command sent without its en or days extra turns
     * the flag off again.
     */
    const val DISABLED = -1
    const val ENABLED = 1

    var passwordExpireDays = DISABLED

    var rootTestMode = DISABLED
    var mangleIntentAction = DISABLED
    var fastDeviceTimeCheck = DISABLED
    var disableTransferTimeCheck = DISABLED

    /**
     * The receiver object is created on first use, which is its registration in init.
     */
    private val broadcastReceiver : BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                handleBroadcast(intent, context)
            }
        }
    }

    init {
        // Only a sender holding DUMP, as the adb shell does, reaches the receiver; other apps don't.
        val filter = IntentFilter("com.sollaren.customappbuilder.broadcast.TEST")
        // From Android 13, a receiver registered at runtime must declare whether it is exported,
        // so the newer overload passes RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MainApp.getAppContext().registerReceiver(broadcastReceiver, filter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)
        } else {
            MainApp.getAppContext().registerReceiver(broadcastReceiver, filter, Manifest.permission.DUMP, null)
        }
    }

    internal fun handleBroadcast(intent: Intent?, context: Context?) {
        // A null intent is ignored. A null or unknown mode reaches the else branch and is only
        // logged.
        if (intent == null)
            return

        val mode = intent.getStringExtra(MODE)

        Log.debug("handleBroadcast(): mode={}", mode)

        when(mode) {
            FORCE_CRASH -> {
                Log.debug("handleBroadcast(): Forcing Crash via adb command")
                // Nothing here catches the exception, so it propagates out of onReceive.
                throw Exception("Test exception")
            }
            FORCE_ERROR -> {
                Log.debug("handleBroadcast(): Forcing non-fatal error via adb command")
                ErrorReporter.reporter.recordException(Exception("Non-fatal exception"))

                // The error is recorded even when context is null; only the on-screen message is
                // skipped.
                if (context != null) {
                    Utilities.showMessage(context, "A Non-fatal error has been sent")
                }
            }
            PASSWORD_EXPIRE_DAYS_MODE_ARG -> {
                // A missing days extra stores DISABLED, and the job is started in either case.
                passwordExpireDays = intent.getIntExtra(DAYS_ARG, DISABLED)
                Log.debug("handleBroadcast(): days={}", passwordExpireDays)

                PasswordStatusJob.startJob()
            }
            MANGLE_INTENT_ACTION -> {
                mangleIntentAction = intent.getIntExtra(ENABLED_ARG, DISABLED)
                Log.debug("handleBroadcast(): enabled={}", mangleIntentAction)
            }
            DISABLE_TRANSFER_TIME_CHECK -> {
                disableTransferTimeCheck = intent.getIntExtra(ENABLED_ARG, DISABLED)
                Log.debug("handleBroadcast(): enabled={}", disableTransferTimeCheck)
            }
            FAST_DEVICE_TIME_CHECK -> {
                fastDeviceTimeCheck = intent.getIntExtra(ENABLED_ARG, DISABLED)
                Log.debug("handleBroadcast(): enabled={}", fastDeviceTimeCheck)
            }
            ROOT_TEST_MODE_ARG -> {
                rootTestMode = intent.getIntExtra(ENABLED_ARG, DISABLED)
                Log.debug("handleBroadcast(): enabled={}", rootTestMode)
            }
            else -> {
                Log.debug("handleBroadcast(): Invalid mode={}", mode)
            }
        }
    }
}
