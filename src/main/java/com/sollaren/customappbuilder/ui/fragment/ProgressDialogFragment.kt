/*
 * Shows a progress dialog with no title that cannot be cancelled, plus an optional message given
 * as a string resource id. newInstance stores the id only when a real one is passed, and
 * onViewCreated sets the message text only when that key is present; otherwise the layout's own
 * text stays.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.core.os.bundleOf

import app.ui.ids.ViewIds

import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.sollaren.federal.R

class ProgressDialogFragment: BaseDialogFragment() {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment"

        private const val MESSAGE_ID = "message_id"

        @JvmStatic
        fun newInstance(messageId: Int = -1): ProgressDialogFragment {
            // -1 means no message: newInstance() gives an empty bundle, while any other value is
            // stored under MESSAGE_ID.
            val args = if( messageId == -1 ) bundleOf() else bundleOf( Pair( MESSAGE_ID, messageId ) )
            val fragment = ProgressDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        // Back presses and outside taps never close this dialog, so the caller must dismiss it.
        this.isCancelable = false

        return inflater.inflate(R.layout.dialog_fragment_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = requireArguments()
        // The key is checked instead of comparing against -1, because the -1 default is never
        // stored.
        if( args.containsKey(MESSAGE_ID)) {
            requireView().findViewById<TextViewRobotoRegular>(ViewIds.progresDialogMessage).text = resources.getString(args.getInt(MESSAGE_ID))
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
