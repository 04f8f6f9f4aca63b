/*
 * Asks the user to confirm declining or cancelling a transfer and to enter notes for it.
 * newInstance records which action it is and the action's display name. onViewCreated changes the
 * layout for a cancel, restores typed notes after recreation, and sets up the two buttons.
 * Confirming passes the action and the notes text to the target fragment's Listener, captured in
 * onAttach, and then dismisses the dialog.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.ids.ViewIds
import com.sollaren.federal.R

class TransferDeclineOrCancelDialogFragment : BaseDialogFragment() {

    private var listener: Listener? = null

    interface Listener {
        /**
         * action is one of ACTION_DECLINE or ACTION_CANCEL, as given to newInstance; notes is the
         * raw text of the notes field and may be empty.
         */
        fun onTransferDeclineOrCancel(action: Int, notes: String)
    }

    companion object {

        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment"

        @JvmStatic
        fun newInstance(action: Int, actionName: String): TransferDeclineOrCancelDialogFragment {
            val fragment = TransferDeclineOrCancelDialogFragment()
            val args = Bundle()
            args.putInt(ACTION, action)
            args.putString(ACTION_NAME, actionName)
            fragment.arguments = args
            return fragment
        }

        private const val ACTION = "action"

        /**
         * Values for the action argument. Only ACTION_CANCEL changes the layout, so any other
         * value keeps the layout's decline wording.
         */
        const val ACTION_DECLINE = 0

        const val ACTION_CANCEL = 1

        private const val ACTION_NAME = "action_name"

        private const val NOTES = "notes"
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        // Left null if the target fragment does not implement Listener; the confirm button then
        // does nothing, and does not even dismiss.
        if (targetFragment is Listener) {
            this.listener = targetFragment as Listener?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Requested before the layout is returned, because window features must come before the
        // dialog's content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(
            R.layout.dialog_fragment_transfer_decline_or_cancel,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val editText =
            requireView().findViewById<EditText>(ViewIds.transferDeclineOrCancelNotes)
        // Saves the typed notes under NOTES so that onViewCreated can put them back after the
        // dialog is recreated, for example on rotation.
        outState.putString(NOTES, editText.text.toString())
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)

        // A restore happens only for a saved state that actually holds NOTES; on first creation
        // state is null and the field keeps its layout default.
        if (state != null && state.containsKey(NOTES)) {
            val editText =
                requireView().findViewById<EditText>(ViewIds.transferDeclineOrCancelNotes)
            editText.setText(state.getString(NOTES))
        }

        // Set action name
        val actionTextView =
            requireView().findViewById<TextView>(ViewIds.transferDeclineOrCancelActionName)
        actionTextView.text = arguments!!.getCharSequence(ACTION_NAME)

        val action = arguments!!.getInt(ACTION)

        // For a cancel, each decline label is swapped for cancel wording and the warning block is
        // made visible; for a decline, the layout stays as inflated.
        if (action == ACTION_CANCEL) {
            val imageView =
                requireView().findViewById<ImageView>(ViewIds.transferDeclineOrCancelWarningImage)
            // Tints the warning icon's drawable in place with SRC_ATOP, which recolours its opaque
            // pixels to the warning colour and keeps the shape.
            imageView.drawable.setColorFilter(
                requireContext().resources.getColor(R.color.warning_icon_color),
                PorterDuff.Mode.SRC_ATOP
            )

            val titleTextView = requireView().findViewById<TextView>(ViewIds.transferDeclineOrCancelTitle)
            titleTextView.text = getString(R.string.cancel)

            val warningContainer = requireView().findViewById<RelativeLayout>(
                ViewIds.transferDeclineOrCancelWarningContainer
            )
            warningContainer.visibility = View.VISIBLE

            val actionTitle = requireView().findViewById<TextView>(ViewIds.transferDeclineOrCancelAction)
            actionTitle.text = getString(R.string.cancelled_by)

            val notesTitle = requireView().findViewById<TextView>(ViewIds.transferDeclineOrCancelNotesLabel)
            notesTitle.text = getString(R.string.cancel_notes)

            val notesEditText = requireView().findViewById<EditText>(ViewIds.transferDeclineOrCancelNotes)
            notesEditText.hint = getString(R.string.cancel_notes_hint)
        }

        // Get the cancel button view and add a listener for the click event
        val cancelButton = requireView().findViewById<Button>(ViewIds.transferDeclineOrCancelClose)
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@TransferDeclineOrCancelDialogFragment.dismiss()
            }
        })

        // Get the confirm button view
        val acceptButton =
            requireView().findViewById<Button>(ViewIds.transferDeclineOrCancelConfirm)
        // Add a listener to the confirm button view's click event
        acceptButton.setOnClickListener(object : View.OnClickListener {
            // The notes are read from the field at click time, so the text sent is whatever was
            // typed up to the tap, not a stored copy.
            override fun onClick(v: View) {
                if (listener != null) {
                    listener!!.onTransferDeclineOrCancel(
                        action,
                        this@TransferDeclineOrCancelDialogFragment.requireView()
                            .findViewById<EditText>(ViewIds.transferDeclineOrCancelNotes)
                            .text.toString()
                    )
                    this@TransferDeclineOrCancelDialogFragment.dismiss()
                }
            }
        })
    }
}
