/*
 * Decides where a launch goes before the main screen appears, and shows a loading or updating
 * label while app startup finishes. When the launch carries a deep link and the DeepLinkManager
 * control status is not ALLOW, the activity closes at once, either dropping the link or saving it.
 * Otherwise, if MainApp already reports startup complete, it forwards straight to MainActivity. If
 * not, it shows its layout and waits for a local startup-complete broadcast, which triggers the
 * same forward. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.ui.ids.ViewIds

import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.utilities.DeepLinkManager
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SplashActivity : AppCompatActivity() {
    companion object {
        private val Log: Logger = LoggerFactory.getLogger(SplashActivity::class.java)
    }

    /**
     * Only the data URI of the given intent is copied, so a deep link reaches MainActivity but
     * extras and flags do not. finish() keeps the splash off the back stack.
     */
    private fun closeAndShowMainActivity(intent: Intent) {
        Log.debug("closeAndShowMainActivity(): intent={}", intent)

        val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
        mainIntent.data = intent.data
        startActivity(mainIntent)
        finish()
    }

    /**
     * Ignores any intent whose action is not the startup-complete action. It forwards getIntent(),
     * the activity's own launch intent, not the broadcast, because the deep link URI lives on the
     * launch intent.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.APP_STARTUP_COMPLETE", null))
                return

            Log.debug("onReceive(): App startup complete - closing splash screen")
            closeAndShowMainActivity(getIntent())
        }
    }

    /**
     * Hides exactly one of the two labels and leaves the other as the layout defines it.
     */
    private fun enableActivityLabel() {
        if (isUpdating()) {
            findViewById<TextView>(ViewIds.splashLoadingLabel).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.splashUpdatingLabel).visibility = View.GONE
        }
    }

    /**
     * Returns true only when "dataUpdatedAt" was never stored, since getLong then yields the -1
     * default. Any stored value, including 0, gives false.
     */
    private fun isUpdating(): Boolean {
        val sharedPref = getSharedPreferences("com.sollaren.cab.da_shared_pref", Context.MODE_PRIVATE)

        val value = sharedPref.getLong("dataUpdatedAt", -1L)
        return value == -1L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.debug("onCreate(): intent={}", intent)
        // On this path finish() runs before setContentView and before the receiver is registered,
        // so nothing is drawn.
        if (DeepLinkManager.hasDeepLink(intent) && DeepLinkManager.getDeepLinksControlStatus() != DeepLinkManager.DeepLinksControl.ALLOW) {
            // Deep link and not allowed to show - discard link for now and save for later if necessary
            if (DeepLinkManager.getDeepLinksControlStatus() == DeepLinkManager.DeepLinksControl.DISABLE) {
                Log.debug("onCreate(): Has deep link and not allowed - discarding link")
            } else {
                Log.debug("onCreate(): Has deep link and should delay - saving link")
                DeepLinkManager.setSavedDeepLink(intent.data)
            }

            finish()
            return
        }

        setContentView(R.layout.activity_splash)

        // If startup is complete then immediately go to MainActivity.
        val app = MainApp.getInstance()
        if (app.isAppStartupComplete()) {
            Log.debug("onCreate(): App startup complete already - closing splash screen")
            closeAndShowMainActivity(intent)
            return
        }

        enableActivityLabel()
        // Registration happens only after the already-complete check above has failed, so the
        // receiver waits only for a startup that is still pending.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("com.sollaren.customappbuilder.broadcast.APP_STARTUP_COMPLETE"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }
}
