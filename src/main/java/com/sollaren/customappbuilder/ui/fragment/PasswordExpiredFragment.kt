/*
 * Shows a password-expired dialog whose body text is filled from a password lifetime string and an
 * email string. Both strings are stored in the arguments bundle by newInstance and read back in
 * onViewCreated. The back-to-sign-in tap does not dismiss the dialog itself; it only calls
 * onClosePasswordExpired on the host activity.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.os.bundleOf

import app.ui.ids.ViewIds

import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.sollaren.federal.R

/**
 * Simple dialog with just a TextView label and a clickable TextView
 */
class PasswordExpiredFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.PasswordExpiredFragment"

        private const val PASSWORD_LIFETIME: String = "password_lifetime"
        /**
         * The value stored under this key is the emailAddress passed to newInstance, kept exactly
         * as given.
         */
        private const val MASKED_EMAIL: String = "masked_email"

        @JvmStatic
        fun newInstance(passwordLifetime: String, emailAddress: String): PasswordExpiredFragment {
            return PasswordExpiredFragment().apply {
                this.arguments = bundleOf(
                    PasswordExpiredFragment.PASSWORD_LIFETIME to passwordLifetime,
                    PasswordExpiredFragment.MASKED_EMAIL to emailAddress
                )
            }
        }
    }

    private var listener: MainActivityInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if the host activity does not implement MainActivityInterface.
        listener = context as MainActivityInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.dialog_fragment_password_expired, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = requireArguments()
        val maskedEmail = args.getString(MASKED_EMAIL)
        val passwordLifetime = args.getString(PASSWORD_LIFETIME)

        // The lifetime becomes the first format argument of expired_password_body_text and the
        // email becomes the second.
        requireView().findViewById<TextViewRobotoRegular>(ViewIds.expiredPasswordText).text =
            getString(R.string.expired_password_body_text, passwordLifetime, maskedEmail)

        // The tap only notifies the listener, so closing the dialog is left to the activity's
        // handler.
        requireView().findViewById<TextView>(ViewIds.button_back_to_signin)
            .setOnClickListener {
                listener?.let {
                    it.onClosePasswordExpired()
                }
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
