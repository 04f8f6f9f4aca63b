/*
 * Sets up, tears down and reads the push token of the default Firebase app, all through static
 * companion functions. register builds options from the app's assets for the given project and app
 * id. It initializes the default app only when none exists, so repeated calls leave an existing
 * app untouched. unregister deletes the instance id and then the default app on a new thread.
 * getToken turns a missing or empty token into null.
 */
package com.sollaren.customappbuilder.transport.push

import android.content.Context
import com.sollaren.customappbuilder.models.firebase.GoogleServices
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FirebaseUtils {

    companion object {

        private val Log: Logger = LoggerFactory.getLogger(FirebaseUtils::class.java)

        @JvmStatic
        fun register(context: Context, project: String, appId: String) {
            try {
                Log.debug("Firebase init start")
                val assets = context.applicationContext.assets
                val options = GoogleServices.createFirebaseOptions(assets, project, appId)
                if (options == null) {
                    Log.error("Error initializing Firebase: No Firebase options found")
                    return
                }
                // FirebaseApp.getInstance throws IllegalStateException when no default app exists
                // yet, and that exception is the cue to initialize one.
                try {
                    FirebaseApp.getInstance()
                    Log.debug("Firebase already initialized")
                } catch (e: IllegalStateException) {
                    FirebaseApp.initializeApp(context.applicationContext, options)
                }
                Log.debug("Firebase init finished")
            } catch (e: Exception) {
                Log.error("Error initializing Firebase: ", e)
            }
        }

        @JvmStatic
        fun unregister(){
            // deleteInstanceId is a blocking call, so the work runs on its own thread and any
            // failure is only logged.
            Thread {
                try {
                    Log.debug("Deleting Firebase InstanceId")
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                    val defaultApp = FirebaseApp.getInstance()
                    defaultApp?.delete()
                    Log.debug("Firebase InstanceId deleted")
                } catch (e: Exception) {
                    Log.error("Error trying to delete Firebase InstanceId: ", e)
                }
            }.start()
        }

        @JvmStatic
        fun getToken(): String? {
            Log.debug("Getting Firebase token")
            val instanceId = FirebaseInstanceId.getInstance()
            var token: String? = instanceId.token
            // An empty token is treated like a missing one, so callers only need a null check.
            if (token == null || token.isEmpty()) {
                Log.debug("Firebase token not available")
                token = null
            } else {
                Log.debug("Firebase token: {}", token)
            }
            return token
        }
    }
}
