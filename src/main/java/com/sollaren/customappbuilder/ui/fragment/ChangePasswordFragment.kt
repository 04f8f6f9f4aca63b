/*
 * Shows a password-change screen that collects the current password and the new one twice, hands
 * them to ChangePasswordViewModel, and turns the statuses it emits into messages, a progress
 * dialog or callbacks to the host activity. The ViewModel is built in onCreate through
 * ChangePasswordViewModelFactory, while the view's observers and button listeners are wired in
 * onViewCreated. Deep-link handling is switched off from onCreate until onDestroy. The host must
 * implement MainActivityInterface, which receives either the completed new password or the cancel
 * event. An optional session id travels in the fragment arguments and is sent with each save
 * request.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.ui.ids.ViewIds
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.utilities.DeepLinkManager
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R

class ChangePasswordFragment : BaseFragment() {
    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment"

        private const val SESSION_ID = "session_id"

        @JvmStatic
        fun newInstance(sessionId: String?): ChangePasswordFragment {
            val bundle = Bundle()

            if (sessionId != null) {
                bundle.putString(SESSION_ID, sessionId)
            }

            val fragment = ChangePasswordFragment()

            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var changePasswordViewModel: ChangePasswordViewModel
    /**
     * Set from the host activity in onAttach and checked for null before each callback.
     */
    private var listener: MainActivityInterface? = null

    // IMPORTANT: this function runs on the UI thread (LiveData observer).
    // It's ok to make changes to the GUI in here!
    private fun handleStatus(status: ChangePasswordViewModel.Status?) {

        // The four validation statuses only show a message and leave the form as it is. The two
        // outcome statuses close the progress dialog opened by SHOW_PROGRESS_DIALOG. Each handled
        // branch returns, so only SUCCESS or a null status reaches the log line at the end.
        when (status) {
            ChangePasswordViewModel.Status.MISSING_OLD_PASSWORD -> {

                Utilities.showMessage(requireContext(), getString(R.string.enter_current_password))

                return
            }

            ChangePasswordViewModel.Status.MISSING_NEW_PASSWORD -> {

                Utilities.showMessage(requireContext(), getString(R.string.enter_new_password))

                return
            }

            ChangePasswordViewModel.Status.MISSING_NEW_PASSWORD_AGAIN -> {

                Utilities.showMessage(requireContext(), getString(R.string.enter_new_password_again))

                return
            }

            ChangePasswordViewModel.Status.NEW_PASSWORD_NOT_EQUAL -> {

                Utilities.showMessage(requireContext(), getString(R.string.new_password_not_same))

                return
            }

            ChangePasswordViewModel.Status.PASSWORD_CHANGED -> {

                closeProgressDialog()

                showPasswordChangedConfirmation()

                return
            }

            ChangePasswordViewModel.Status.PASSWORD_CHANGED_ERROR -> {

                closeProgressDialog()

                // The ViewModel stores the error before posting this status, so the value read
                // here belongs to this failure. A null error closes the dialog without showing any
                // message.
                val passwordChangeError = changePasswordViewModel.passwordChangeError

                if (passwordChangeError != null) {

                    Utilities.showMessage(requireContext(), passwordChangeError.toString())
                }

                return
            }

            ChangePasswordViewModel.Status.SHOW_PROGRESS_DIALOG -> {

                showProgressDialog()

                return
            }

            else -> {
            }
        }

        Log.error("handleStatus(): Invalid status")
    }

    private fun showPasswordChangedConfirmation() {

        Utilities.showMessage(requireContext(), getString(R.string.password_was_changed))

        if (listener != null) {

            // The new password is read back from the field at confirmation time rather than
            // carried with the status.
            val newPassword = requireView().findViewById<EditText>(ViewIds.changePasswordNewPassword)

            listener?.onChangePasswordComplete(newPassword.text.toString())
        }
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // The cast throws ClassCastException if the host activity does not implement
        // MainActivityInterface.
        listener = context as MainActivityInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Deep links are not processed while the "Change Password" screen is shown.

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE)

        val context = requireContext()

        // The application context is handed on so the ViewModel holds an application-wide context
        // rather than the activity.
        val applicationContext = context.applicationContext

        val dataAccess = DataAccess.getInstance()

        val transportManager = TransportManager.getInstance()

        val cabApiClient = transportManager.getCabApiClient()

        val changePasswordViewModelFactory = ChangePasswordViewModelFactory(applicationContext, dataAccess, cabApiClient)

        // Scoped to this fragment, so the same ViewModel is returned across configuration changes.
        // The factory, whose ViewModel requests the password policy as soon as it is constructed,
        // runs only when no instance exists yet.
        changePasswordViewModel = ViewModelProvider(this, changePasswordViewModelFactory).get(ChangePasswordViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onDestroy() {

        super.onDestroy()

        // Re-enable deep link processing when this fragment closes.

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments

        val sessionId: String? = if (arguments != null && arguments.containsKey(SESSION_ID)) {
            arguments.getString(SESSION_ID)
        } else {
            null
        }

        // Both observers are tied to viewLifecycleOwner, so they detach when the view is
        // destroyed. When a new view observes again, each receives the latest stored value,
        // including the last status.
        changePasswordViewModel.getPasswordPolicyText().observe(viewLifecycleOwner, object : Observer<String?> {

            override fun onChanged(passwordPolicyText: String?) {
                val passwordPolicyTextView = requireView().findViewById<TextView>(ViewIds.changePasswordPolicyText)

                passwordPolicyTextView.text = passwordPolicyText
            }
        })

        val statusLiveData = changePasswordViewModel.getStatus()

        statusLiveData.observe(viewLifecycleOwner, object : Observer<ChangePasswordViewModel.Status?> {

            override fun onChanged(status: ChangePasswordViewModel.Status?) {

                handleStatus(status)
            }
        })

        // Save button
        val saveButton = requireView().findViewById<TextView>(ViewIds.changePasswordSave)

        // Each click re-reads all three fields, and the same sessionId captured from the arguments
        // is sent with every attempt.
        saveButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {

                // Retrieve user input from EditText fields.
                val currentPasswordEditText = requireView().findViewById<EditText>(ViewIds.changePasswordCurrentPassword)
                val currentPassword = currentPasswordEditText.text.toString()

                val newPasswordEditText = requireView().findViewById<EditText>(ViewIds.changePasswordNewPassword)
                val newPassword = newPasswordEditText.text.toString()

                val newPasswordAgainEditText = requireView().findViewById<EditText>(ViewIds.changePasswordNewPasswordAgain)
                val newPasswordAgain = newPasswordAgainEditText.text.toString()

                // Call the ViewModel to process the password change. The ViewModel will perform
                // validation (e.g., checking if new passwords match) and make the necessary
                // network call to update the password.
                changePasswordViewModel.saveNewPassword(currentPassword, newPassword, newPasswordAgain, sessionId)
            }
        })

        val cancelButton = requireView().findViewById<TextView>(ViewIds.changePasswordCancel)

        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Copied into a local val so the null check can smart-cast the mutable property.
                val listener = listener

                if (listener != null) {
                    listener.onChangePasswordCancelled()
                }
            }
        })
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

}
