package com.sollaren.customappbuilder.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import app.ui.ids.ViewIds
import com.sollaren.customappbuilder.main.Broadcast
import com.sollaren.customappbuilder.models.TransferFormInfo
import com.sollaren.customappbuilder.ui.activity.MainActivity
import com.sollaren.customappbuilder.ui.activity.TransferActivity
import com.sollaren.customappbuilder.ui.view.TextViewRobotoMedium
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor
import com.sollaren.customappbuilder.utilities.DeepLinkManager
import com.sollaren.federal.R
import java.util.Locale

/**
 * Displays the special alert dialog for announcing when there are available forms
 * to be transferred.
 */
class TransferPushDialogFragment : BaseDialogFragment() {
    /**
     * The dialog cannot be dismissed by back press or an outside tap, and deep links stay disabled
     * while it exists. onDestroy turns them back on, so these two calls must stay paired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Update window
        isCancelable = false

        // Disable deep links
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // The view is inflated with no parent, so the root layout params of the XML layout are not
        // applied against any container.
        return inflater.inflate(R.layout.dialog_fragment_transfer_push, null, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This restores the deep links that onCreate disabled. Without it, deep links would stay
        // blocked after the dialog closes.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val resources = requireContext().resources

        // Obtain the TransferFormInfo object
        val args = arguments!!
        // The arguments must come from newInstance. Without them, the !! throws.
        val transferFormInfo = args.getSerializable(TRANSFER_FORM_INFO) as TransferFormInfo
        val showOkButton = args.getBoolean(SHOW_OK_BUTTON)

        // Obtain the 'new' and 'removed' labels
        val newLabel = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transfer_push_label_new)
        val removedLabel = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transfer_push_label_removed)


        // Fill out the label text
        if(transferFormInfo.newCount > 0) {
            // Locale.US keeps the count's digits the same whatever the device locale is. A zero or
            // negative count hides its label.
            newLabel.text  =  String.format(
                Locale.US, resources.getString(R.string.transfer_push_new), transferFormInfo.newCount)
        } else {
            newLabel.visibility = View.GONE
        }
        if(transferFormInfo.removedCount > 0) {
            removedLabel.text = String.format(
                Locale.US, resources.getString(R.string.transfer_push_removed), transferFormInfo.removedCount)
        } else {
            removedLabel.visibility = View.GONE
        }

        // Obtain the buttons
        val okButton = requireView().findViewById<TextViewRobotoRegular>(ViewIds.transfer_push_button_view)
        val cancelButton = requireView().findViewById<TextViewRobotoRegular>(ViewIds.transfer_push_button_ignore)
        val buttonDivider = requireView().findViewById<FrameLayout>(ViewIds.transfer_push_button_divider)
        val note1View = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transfer_push_view_note1)
        val note2View = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transfer_push_view_note2)
        val bottomDividerView = requireView().findViewById<View>(ViewIds.transfer_push_bottom_divider)

        // Check whether we should show one button or two
        if (showOkButton) {
            // we only display one button
            okButton.visibility = View.GONE
            // hide divider between buttons
            buttonDivider.visibility = View.GONE
            // hide notes views
            note1View.visibility = View.GONE
            // In this mode the only control left is the cancel button relabelled as OK, and
            // tapping it just dismisses.
            note2View.visibility = View.GONE
            // hide bottom divider view
            bottomDividerView.visibility = View.GONE
            // Change cancel button text
            cancelButton.setText(R.string.ok)
        } else {
            // Add a listener to the ok button
            okButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val instance = AppVisibilityMonitor.getInstance()
                    // Check if we have any screen that can save work, before going to another activity
                    if (instance.anyVisibleScreenCanSaveWork()) {
                        // we will send a broadcast to save any current work in progress
                        Broadcast.send("com.sollaren.customappbuilder.broadcast.SAVE_WORK")
                    }

                    // Close any app screen that may be currently active
                    if (!instance.isActivityVisible(MainActivity::class.java)) {
                        // The save-work broadcast above is sent first, so that screen gets a
                        // chance to save before it is finished.
                        val currentVisibleActivity = instance.visibleActivity
                        currentVisibleActivity.finish()
                    }

                    val intent = Intent(context, TransferActivity::class.java)

                    // Perform some special handling if there is only one available form
                    if(transferFormInfo.newCount == 1) {
                        // The form header id is passed only when exactly one new form is
                        // available. With two or more, TransferActivity gets no id.
                        intent.putExtra("form_header_id", transferFormInfo.formHeaderId)
                    }

                    // This uses requireContext(), which throws if the fragment is no longer
                    // attached when the button is tapped.
                    requireContext().startActivity(intent)

                    // Close the dialog
                    dismiss()
                }
            })
        }

        // Add a listener to the cancel button
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
    }

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferPushDialogFragment"

        private const val TRANSFER_FORM_INFO = "transfer_form_info"
        private const val SHOW_OK_BUTTON = "show_ok_button"

        @JvmStatic
        fun newInstance(transferFormInfo: TransferFormInfo): TransferPushDialogFragment {
            val fragment = TransferPushDialogFragment()
            val args = Bundle()
            args.putSerializable(TRANSFER_FORM_INFO, transferFormInfo)
            // This is decided once, when the dialog is created, and stored in the arguments. A
            // recreated dialog keeps the original choice even if the visible screens have changed
            // since.
            val showOkButton =
                AppVisibilityMonitor.getInstance().anyVisibleScreenCannotSaveWork()
            args.putBoolean(SHOW_OK_BUTTON, showOkButton)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
