/*
 * Routes an incoming app link to a listener callback by its host, after checking the scheme and
 * the login state. A link saved through the companion takes precedence over the intent's data, and
 * every processDeepLink call resets it to null, so it is used at most once. The host selects a
 * module type to look up through IDataAccess. The form host also resolves a form module by its
 * FormID and gathers the other query values. After a link passes validation and is dispatched, the
 * intent's data is cleared so the same link is not handled again.
 */
package com.sollaren.customappbuilder.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.models.ModuleType

import org.slf4j.LoggerFactory

class DeepLinkManager {

    companion object {

        private const val HOST_TIMEKEEPING = "timekeeping"
        private const val HOST_MESSAGING = "messaging"
        private const val HOST_FORM = "form"
        private const val HOST_HOME = "home"
        private const val HOST_DISPATCHING = "dispatching"
        private const val HOST_MYTRANSFERS = "mytransfers"

        private const val PATH_FORM_START = "/start"

        private const val QUERY_PARM_FORM_ID = "FormID"

        /**
         * Process-wide link held in the companion and shared by all DeepLinkManager instances;
         * processDeepLink reads it before the intent's data and always resets it to null.
         */
        private var savedDeepLink: Uri? = null

        @JvmStatic
        fun setSavedDeepLink(value: Uri?) {
            savedDeepLink = value
            Log.debug("DeepLinkManager.savedDeepLink={}", value)
        }

        /**
         * Global switch that callers read and write through its getter and setter; processDeepLink
         * itself does not consult it.
         */
        private var deepLinksControlStatus = DeepLinksControl.ALLOW

        @JvmStatic
        fun getDeepLinksControlStatus() = deepLinksControlStatus

        @JvmStatic
        fun setDeepLinksControlStatus(value: DeepLinksControl) {
            deepLinksControlStatus = value
            Log.debug("DeepLinkManager.deepLinksControlStatus={}", value.name)
        }

        private val Log = LoggerFactory.getLogger(DeepLinkManager::class.java)

        @JvmStatic
        fun clearDeepLink(intent: Intent) {
            intent.data = null
            setSavedDeepLink(null)
        }

        @JvmStatic
        fun hasDeepLink(intent: Intent): Boolean {
            return (intent.data != null)
        }
    }

    interface Listener {

        fun onTimekeepingLink()

        fun onMessagingLink()

        fun onFormStart(module: Module, fieldValues: HashMap<String, String>?)

        fun onModuleNotFound(moduleName: String)

        fun onFormModuleNotFound(criteria: String?)

        fun onInvalidLink()

        fun onHomeLink()

        fun onDispatchingLink()

        fun onMyTransfersLink()
    }

    enum class DeepLinksControl {
        ALLOW,
        DISABLE,
        DELAY
    }

    /**
     * Result of a form lookup: module is set when found; otherwise criteria holds the FormID=value
     * text that failed, or is null when no usable FormID was given.
     */
    data class FormModuleResult (
            val module: Module?,
            val criteria: String?)

    /**
     * Collects every query parameter except FormID as field values for the form, in the order the
     * Uri reports them; for a name given twice, getQueryParameter yields the first decoded value.
     * For ?FormID=7&Name=Ann&Age=30 the result is {Name=Ann, Age=30}, while a link carrying only
     * FormID yields null rather than an empty map.
     */
    private fun getApiFieldValues(uri: Uri): HashMap<String, String>? {
        val queryParmNames = uri.queryParameterNames
        val values = LinkedHashMap<String, String>()
        queryParmNames.filter { parm -> parm != QUERY_PARM_FORM_ID }
            .forEach { parm -> values[parm] = uri.getQueryParameter(parm) }

        return if (values.isEmpty()) null else values
    }

    /**
     * Looks up the module by the FormID query value. A missing or empty FormID gives (null, null),
     * and a value with no matching module gives (null, "FormID=7"), so the caller can report what
     * was searched.
     */
    private fun getFormModule(uri: Uri, dataAccess: IDataAccess): FormModuleResult {
        uri.getQueryParameter(QUERY_PARM_FORM_ID)?.let {
            if (it.isNotEmpty()) {
                val module = dataAccess.getModuleByApiModuleId(it)

                val result = if (module != null) {
                    FormModuleResult(module, null)
                } else {
                    FormModuleResult(null, "$QUERY_PARM_FORM_ID=$it")
                }

                return result
            }
        }

        return FormModuleResult(null, null)
    }

    fun processDeepLink(
        context: Context,
        scheme: String,
        intent: Intent,
        dataAccess: IDataAccess,
        listener: Listener,
    ) {
        Log.debug("processDeepLink(): intent={}", intent)

        // The saved link wins over intent.data; if both are null, deepLink is null and only an
        // error is logged.
        val deepLink = savedDeepLink?.let {
            Log.debug("processDeepLink(): savedDeepLink={}", it)
            savedDeepLink
        } ?: intent.data

        setSavedDeepLink(null) // Either we process it or ignore it.

        when {
            deepLink == null -> {
                Log.error("processDeepLink(): Uri is null")
            }
            // Compared case-sensitively against the scheme passed in; a mismatch reports an
            // invalid link but leaves the intent's data in place, because clearDeepLink runs only
            // in the valid branch.
            deepLink.scheme != scheme -> {
                Log.error("processDeepLink(): Unknown scheme")
                listener.onInvalidLink()
            }
            // Without an open user database and a logged-in session that is not ending, the link
            // is dropped silently: no listener call, and the saved copy is already gone.
            !dataAccess.isUserDatabaseOpen || !dataAccess.isLoggedIn || dataAccess.isLoggingOut -> {
                Log.error("processDeepLink(): Db not open or user not logged in or logging out")
            }
            else -> { // Deep link is valid
                // Each module host checks that its module type exists before calling its listener
                // method, and otherwise passes the host name to onModuleNotFound; mytransfers is
                // backed by the FormRouting module, and home needs no module.
                when (deepLink.host) {
                    HOST_TIMEKEEPING -> {
                        val module = dataAccess.getModule(ModuleType.TimeKeeping)
                        if (module != null ) {
                            Log.debug("processDeepLink(): Showing {}", deepLink.host )
                            listener.onTimekeepingLink()
                        }
                        else {
                            Log.error("processDeepLink(): Module does not exist")
                            listener.onModuleNotFound(HOST_TIMEKEEPING)
                        }
                    }

                    HOST_MESSAGING -> {
                        val module = dataAccess.getModule(ModuleType.Messaging)
                        if (module != null ) {
                            Log.debug("processDeepLink(): Showing {}", deepLink.host )
                            listener.onMessagingLink()
                        }
                        else {
                            Log.error("processDeepLink(): Module does not exist")
                            listener.onModuleNotFound(HOST_MESSAGING)
                        }
                    }

                    HOST_FORM -> {
                        if (deepLink.path == PATH_FORM_START) {
                            val moduleResult = getFormModule(deepLink, dataAccess)
                            if (moduleResult.module != null) {
                                Log.debug("processDeepLink(): Showing {}", moduleResult.module.name )
                                listener.onFormStart(moduleResult.module, getApiFieldValues(deepLink))
                            }
                            else {
                                Log.error("processDeepLink(): Form module does not exist, {}", moduleResult.criteria)
                                listener.onFormModuleNotFound(moduleResult.criteria)
                            }
                        }
                        else {
                            Log.error("processDeepLink(): Unknown path")
                            listener.onInvalidLink()
                        }
                    }

                    HOST_HOME -> {
                        Log.debug("processDeepLink(): Showing {}", deepLink.host )
                        listener.onHomeLink()
                    }

                    HOST_DISPATCHING -> {
                        val module = dataAccess.getModule(ModuleType.Dispatching)
                        if (module != null ) {
                            Log.debug("processDeepLink(): Showing {}", deepLink.host )
                            listener.onDispatchingLink()
                        }
                        else {
                            Log.error("processDeepLink(): Module does not exist")
                            listener.onModuleNotFound(HOST_DISPATCHING)
                        }
                    }

                    HOST_MYTRANSFERS -> {
                        val module = dataAccess.getModule(ModuleType.FormRouting)
                        if (module != null ) {
                            Log.debug("processDeepLink(): Showing {}", deepLink.host )
                            listener.onMyTransfersLink()
                        }
                        else {
                            Log.error("processDeepLink(): Module does not exist")
                            listener.onModuleNotFound(HOST_MYTRANSFERS)
                        }
                    }

                    else -> {
                        Log.error("processDeepLink(): Unknown host")
                        listener.onInvalidLink()
                    }
                }

                Log.debug("processDeepLink(): Clearing Uri from intent")
                // Runs after every host branch, including unknown hosts and missing modules, so
                // the same intent is not dispatched twice.
                clearDeepLink(intent)
            }
        }
    }

}
