/*
 * Runs the password-change flow behind the screen: on creation it fetches the password policy text
 * for the device locale, and on save it validates the three entries locally before calling the
 * server. Outcomes reach the UI through two LiveData streams, status and policy text, plus
 * passwordChangeError, which is set before the error status is posted. Requests carry the class
 * TAG so that onCleared can cancel them. Authorization failures from either request are also
 * stored through IDataAccess as the login error.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.PasswordPolicy
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.utilities.getCultureCode
import com.sollaren.federal.R
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The context is held only for string lookups, and the factory always supplies the application
 * context.
 */
@SuppressLint("StaticFieldLeak")
class ChangePasswordViewModel(private val context: Context,
                              private val dataAccess: IDataAccess,
                              private val cabApiClient: ICabApiClient)
    : ViewModel() {
    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ChangePasswordViewModel"

        private val Log: Logger = LoggerFactory.getLogger(ChangePasswordViewModel::class.java)
    }

    enum class Status {
        SUCCESS,
        MISSING_OLD_PASSWORD,
        MISSING_NEW_PASSWORD,
        MISSING_NEW_PASSWORD_AGAIN,
        NEW_PASSWORD_NOT_EQUAL,
        PASSWORD_CHANGED,
        PASSWORD_CHANGED_ERROR,
        SHOW_PROGRESS_DIALOG
    }

    /**
     * Holds the last failure from changePassword; it is only reassigned on error, so it stays set
     * after a later success.
     */
    var passwordChangeError: TransportError? = null
        private set

    private val statusData by lazy {
        MutableLiveData<Status>()
    }

    private val passwordPolicyTextData by lazy {
        MutableLiveData<String?>()
    }

    /**
     * The policy request starts as soon as the ViewModel is built, before any view observes it.
     * The result waits in passwordPolicyTextData until the fragment subscribes.
     */
    init {
        requestPasswordPolicy()
    }

    private fun changePassword(oldPassword: String, newPassword: String, sessionId: String?) {

        Log.debug("changePassword(): Enter")

        // Each attempt posts SHOW_PROGRESS_DIALOG, then PASSWORD_CHANGED or PASSWORD_CHANGED_ERROR
        // from the listener below. Setting value directly is only allowed on the main thread, so
        // these callbacks must arrive there.
        statusData.value = Status.SHOW_PROGRESS_DIALOG

        cabApiClient.changePassword(oldPassword, newPassword, sessionId, TAG, object : RequestListener {

            override fun onRequestError(error: TransportError?) {

                Log.error("changePassword(): error={}", error?.toErrorString() ?: "Unknown")

                // Stored before the status is posted, because setting value notifies observers at
                // once and the fragment reads this field while handling PASSWORD_CHANGED_ERROR.
                passwordChangeError = error

                statusData.value = Status.PASSWORD_CHANGED_ERROR

                if (error != null && error.isUnauthroizedOrForbiddenOrGone()) {

                    // Unauthorized, forbidden or gone: save this error as the login error.

                    dataAccess.saveLoginError(error)
                }
            }

            override fun onRequestSuccess(response: Any?) {

                Log.debug("changePassword(): Password changed successfully")

                statusData.value = Status.PASSWORD_CHANGED
            }

            override fun onRequestProgress(message: String) {
            }
        })
    }

    fun getPasswordPolicyText(): LiveData<String?> {
        return passwordPolicyTextData
    }

    fun getStatus(): LiveData<Status> {
        return statusData
    }

    private fun requestPasswordPolicy() {

        Log.debug("requestPasswordPolicy(): Enter")

        val currentLocale = Locale.getDefault()

        val cultureCode = currentLocale.getCultureCode()

        cabApiClient.getPasswordPolicy(cultureCode, TAG, object : RequestListener {

            override fun onRequestError(error: TransportError?) {

                Log.error("requestPasswordPolicy(): error={}", error?.toErrorString() ?: "Unknown")

                // On failure the text view shows a localized fallback instead of staying blank.
                passwordPolicyTextData.value = context.getString(R.string.password_policy_not_availlable)

                if (error != null && error.isUnauthroizedOrForbiddenOrGone()) {

                    // Unauthorized, forbidden or gone: save this error as the login error.

                    dataAccess.saveLoginError(error)
                }
            }

            override fun onRequestSuccess(response: Any?) {

                Log.debug("requestPasswordPolicy(): Policy received successfully")

                // A null response leaves the text unchanged, and a response that is not a
                // PasswordPolicy throws ClassCastException at the cast.
                if (response != null) {

                    passwordPolicyTextData.value = (response as PasswordPolicy).policy
                }
            }

            override fun onRequestProgress(message: String) {
            }
        })
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: old="", new="a",
     * again="b" gives MISSING_OLD_PASSWORD, not NEW_PASSWORD_NOT_EQUAL. isBlank treats
     * whitespace-only input as missing, while the equality test compares untrimmed text, so "abc "
     * and "abc" differ.
     */
    private fun validatePasswordEntries(oldPassword: String, newPassword: String, newPasswordAgain: String): Boolean {

        // Validate user input immedidately. Don't submit to web server.

        if (oldPassword.isBlank()) {

            Log.error("validatePasswordEntries(): oldPassword is blank")

            statusData.value = Status.MISSING_OLD_PASSWORD

            return false
        }

        if (newPassword.isBlank()) {

            Log.error("validatePasswordEntries(): newPassword is blank")

            statusData.value = Status.MISSING_NEW_PASSWORD

            return false
        }

        if (newPasswordAgain.isBlank()) {

            Log.error("validatePasswordEntries(): newPasswordAgain is blank")

            statusData.value = Status.MISSING_NEW_PASSWORD_AGAIN

            return false
        }

        if (newPassword != newPasswordAgain) {

            Log.error("validatePasswordEntries(): newPassword != newPasswordAgain")

            statusData.value = Status.NEW_PASSWORD_NOT_EQUAL

            return false
        }

        return true
    }

    override fun onCleared() {

        super.onCleared()

        // Cancel outstanding requests made with this tag.

        Log.debug("onCleared(): Cancelling cabApiClient requests")

        // TAG is shared by every instance of this class, so this cancels any request tagged with
        // it, including the policy fetch.
        cabApiClient.cancelAll(TAG)
    }

    fun saveNewPassword(oldPassword: String, newPassword: String, newPasswordAgain: String, sessionId: String?) {

        // Only log whether a session id is present; it is a credential.
        Log.debug("saveNewPassword(): hasSessionId={}", sessionId != null)

        // Invalid input only posts a status, and nothing is sent to the server.
        if (validatePasswordEntries(oldPassword, newPassword, newPasswordAgain)) {
            changePassword(oldPassword, newPassword, sessionId)
        }
    }

}
