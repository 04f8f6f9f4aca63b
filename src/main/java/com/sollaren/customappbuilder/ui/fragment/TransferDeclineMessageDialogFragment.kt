/*
 * Shows a dialog telling the user that a transfer was declined, by whom, and with what notes.
 * newInstance packs the three strings into the arguments, and onViewCreated reads them back to
 * fill in the title and the notes. The OK button only dismisses the dialog.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import app.ui.ids.ViewIds
import com.sollaren.federal.R

class TransferDeclineMessageDialogFragment : BaseDialogFragment() {

    companion object {

        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferDeclineMessageDialogFragment"

        @JvmStatic
        fun newInstance(
            transferName: String,
            declinedBy: String,
            notes: String
        ): TransferDeclineMessageDialogFragment {
            val fragment = TransferDeclineMessageDialogFragment()
            val arguments = Bundle()
            arguments.putString(TRANSFER_NAME, transferName)
            arguments.putString(DECLINED_BY, declinedBy)
            arguments.putString(NOTES, notes)
            fragment.arguments = arguments
            return fragment
        }
        
        private const val TRANSFER_NAME = "transfer_name"

        private const val DECLINED_BY = "declined_by"

        private const val NOTES = "notes"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The title bar is removed before the layout is returned, because window features must be
        // requested before the dialog's content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_fragment_transfer_decline_message, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)

        val actionTextView = requireView().findViewById<TextView>(ViewIds.transferDeclineMessageTitle)
        // The format string takes the transfer name and then the decliner, in that order.
        actionTextView.text = resources.getString(
            R.string.declined_submission,
            arguments!!.getString(TRANSFER_NAME),
            arguments!!.getString(DECLINED_BY)
        )

        val notesTextView = requireView().findViewById<TextView>(ViewIds.transferDeclineMessageNotes)
        // The notes were stored as a String. Reading them as a CharSequence returns the same
        // value, or null if the key is absent, which leaves the view empty.
        notesTextView.text = arguments!!.getCharSequence(NOTES)

        // Get the OK button view
        val okButton = requireView().findViewById<Button>(ViewIds.transferDeclineMessageOk)
        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@TransferDeclineMessageDialogFragment.dismiss()
            }
        })
    }
}
