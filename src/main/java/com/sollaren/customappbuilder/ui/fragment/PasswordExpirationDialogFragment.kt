/*
 * Shows a dialog that cannot be cancelled, telling the user how many days remain before their
 * password expires, with dismiss and change-password buttons. The day count travels in the
 * fragment arguments from newInstance to onViewCreated. Deep link handling is switched off in
 * onCreate and back on in onDestroy, so the two calls bracket the fragment's lifetime. A
 * change-password choice is reported to the host activity through MainActivityInterface.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.core.os.bundleOf

import app.ui.ids.ViewIds

import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.sollaren.customappbuilder.utilities.DeepLinkManager
import com.sollaren.federal.R

import java.util.Locale

class PasswordExpirationDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment"

        /**
         * Argument key that holds the Int count of days until expiration.
         */
        const val PASSWORD_EXPIRATION_DAYS: String = "password_expiration_days"

        @JvmStatic
        fun newInstance(daysUntilExpiration: Int): PasswordExpirationDialogFragment {
            return PasswordExpirationDialogFragment().apply {
                this.arguments = bundleOf(
                    PasswordExpirationDialogFragment.PASSWORD_EXPIRATION_DAYS to daysUntilExpiration
                )
            }
        }
    }

    private var listener: MainActivityInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // listener is cleared in onDetach, so a click that arrives after detachment skips the
        // callback.
        listener = context as MainActivityInterface
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside taps cannot close this dialog; only its two buttons dismiss it.
        this.isCancelable = false

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Window features must be requested before the dialog's content is set, which is why this
        // is done in onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        // Inflated with a null parent, so no container's layout params are applied to the root
        // view.
        return inflater.inflate(R.layout.dialog_fragment_password_expiration, null, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val expirationTextView = requireView().findViewById<TextViewRobotoRegular>(ViewIds.passwordExpirationLine2)

        val line2StringFormat = requireContext().getString(R.string.password_expire_line_2)
        val daysUntilExpiration = requireArguments().getInt(PASSWORD_EXPIRATION_DAYS)
        // Locale.US fixes how the number is formatted, so a count of 5 always renders as the ASCII
        // digit 5 whatever the device locale.
        expirationTextView.text = String.format(Locale.US, line2StringFormat, daysUntilExpiration)

        requireView().findViewById<TextViewRobotoBold>(ViewIds.passwordExpirationDismissButton).setOnClickListener {
            this.dismiss()
        }

        requireView().findViewById<TextViewRobotoBold>(ViewIds.passwordExpirationChangePasswordButton).setOnClickListener {
            // The dialog is dismissed first, and only then is the activity asked to start the
            // password change.
            this.dismiss()
            listener?.let {
                it.onChangePasswordRequest()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
