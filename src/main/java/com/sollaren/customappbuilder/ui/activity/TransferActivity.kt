/*
 * Hosts the transfer screen in one container, which holds either a transfer list fragment or,
 * stacked on top of it, a form pager for one transfer. The list and pager call back through the
 * listener methods here to open, read, remove, save or send transfers. Each action writes through
 * IDataAccess and then refreshes the list. Confirm and alert dialogs come back through
 * dialogPositive and dialogDismissed, keyed by dialog id. While resumed, a local broadcast
 * refreshes the list. Callers outside the activity can open a specific form through FORM_HEADER_ID
 * or flag a failed submission through SUBMISSION_FAILURE, whether from the notification or a new
 * intent.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.ui.ids.reporting.ErrorReporter

import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.location.LocationMgr
import com.sollaren.customappbuilder.main.Broadcast
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.FormData
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.models.ModuleType
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferFormInfo
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment
import com.sollaren.customappbuilder.ui.fragment.TransferListFragment
import com.sollaren.customappbuilder.ui.fragment.TransferPushDialogFragment
import com.sollaren.customappbuilder.utilities.NotificationMgr
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R

import java.util.Date

class TransferActivity :
    BaseActionBarActivity(),
    TransferActivityListener,
    AlertDialogFragment.Listener,
    ConfirmDialogFragment.Listener {
    /**
     * FORM_HEADER_ID and SUBMISSION_FAILURE are intent extra keys. DIALOG_ID_FORM_EXIT and
     * REMOVED_TRANSFER_SELECTED are both 1 and are told apart only by which callback handles them:
     * dialogPositive for the exit confirmation and dialogDismissed for the removal alert.
     */
    companion object {
        const val FORM_HEADER_ID = "form_header_id"
        const val SUBMISSION_FAILURE = "submission_failure"

        const val DIALOG_ID_FORM_EXIT = 1

        const val REMOVED_TRANSFER_SELECTED = 1

        @JvmStatic
        fun createTransferSubmissionFailedNotification(
            context: Context,
            formHeaderId: Long,
        ) {
            // The intent targets this activity with SUBMISSION_FAILURE set, so tapping the
            // notification opens the list in failure mode. FLAG_ACTIVITY_NEW_TASK is needed
            // because the caller's context need not be an Activity.
            val intent = Intent(MainApp.getAppContext(), TransferActivity::class.java)
            DataAccess.getInstance().getModule(formHeaderId)
            intent.putExtra(SUBMISSION_FAILURE, true)

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            val title = context.getString(R.string.transfer_submission_failure_notification1)
            val text = context.getString(R.string.transfer_submission_failure_notification2)

            NotificationMgr.createNotification(
                context,
                1008,
                title,
                text,
                null,
                true,
                false,
                false,
                -1,
                true,
                "cab_high_importance_channel",
                intent,
            )

            val locationService = MainApp.getInstance().locationService

            // When location tracking runs, its notification gets the same SUBMISSION_FAILURE
            // extra, so it too opens the transfer screen flagged as failed.
            if (locationService != null) {
                Log.debug("Mapping GPS tracking notification to transfer screen")
                val intentExtras = Bundle()
                intentExtras.putBoolean(SUBMISSION_FAILURE, true)
                locationService.enableTransferScreenNotification(intentExtras)
            }
        }

        @JvmStatic
        fun handlePushReceived(
            fragmentManager: FragmentManager,
            pushInfo: Any,
        ) {
            // The cast throws ClassCastException if pushInfo is not a TransferFormInfo.
            val transferInfo = pushInfo as TransferFormInfo
            Log.debug("TransferActivity.handlePushReceived(): {}", transferInfo.toString())

            val fragment = TransferPushDialogFragment.newInstance(transferInfo)

            val prevFragment = fragmentManager.findFragmentByTag(PushReceivedBroadcastReceiver.TAG)

            // Any earlier dialog under the same tag is removed in the same transaction, so at most
            // one push dialog is shown. commitNow applies it before returning.
            val ft = fragmentManager.beginTransaction()
            if (prevFragment != null) {
                ft.remove(prevFragment)
            }

            ft.add(fragment, PushReceivedBroadcastReceiver.TAG)
            ft.commitNow()
        }
    }

    /**
     * Set in onCreate from the FormRouting module and stays null before then. Its name titles the
     * screen and the pager, and submitFormData receives it.
     */
    private var module: Module? = null
    private val dataAccess: IDataAccess = DataAccess.getInstance()

    private val broadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS", null)) {
                    return
                }

                Log.debug("TransferActivity.onReceive(): {}", Utilities.bundle2string(intent.extras))
                // The failure flag is true whenever the broadcast's extras contain the
                // SUBMISSION_FAILURE key, whatever its value.
                updateTransferListFragment(intent.extras != null && (intent.extras as Bundle).containsKey(SUBMISSION_FAILURE))
            }
        }

    /**
     * commit() is asynchronous, so the new fragment cannot yet be found by tag. Returning it lets
     * onCreate use it directly.
     */
    private fun addListFragment(submissionFailure: Boolean): TransferListFragment {
        Log.debug("TransferActivity.addListFragment()")
        val fragment = TransferListFragment.newInstance(submissionFailure)
        val fragTran = fragmentManager.beginTransaction()
        fragTran.replace(
            R.id.transferFragmentContainer,
            fragment,
            "com.sollaren.customappbuilder.ui.fragment.TransfersListFragment",
        )

        fragTran.commit()
        return fragment
    }

    /**
     * Both getters look up the pager by the tag that showTransferFormFragment assigns.
     * onBackPressed tests the nullable one to tell whether a form is open.
     */
    private val formPagerFragment: FormPagerFragment
        get() = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment") as FormPagerFragment

    private val transferFormFragment: FormPagerFragment?
        get() = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment") as FormPagerFragment?

    private fun showTransferFormFragment(
        formHeaderId: Long,
        syncStatus: SyncStatusType,
    ): FormPagerFragment {
        // Replacing the list and adding to the back stack means each popBackStack here returns to
        // the list.
        Log.debug("TransferActivity.showTransferFormFragment(): formHeaderId={}, syncStatus={},", formHeaderId, syncStatus)
        val fragment = FormPagerFragment.newInstance(module?.name, formHeaderId, syncStatus)
        val fragTran = fragmentManager.beginTransaction()
        fragTran.replace(
            R.id.transferFragmentContainer,
            fragment,
            "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment",
        )
        fragTran.addToBackStack(null)
        fragTran.commit()
        return fragment
    }

    /**
     * Does nothing when no fragment carries the list tag.
     */
    private fun updateTransferListFragment(submissionFailure: Boolean = false) {
        Log.debug("TransferActivity.updateTransferListFragment(): submissionFailure={}", submissionFailure)
        val fragment: Fragment? = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.TransfersListFragment")
        fragment?.let { (fragment as TransferListFragment).updateTransfers(submissionFailure) }
    }

    override fun dialogDismissed(
        dialogId: Int,
        tag: Long,
        extra: Long,
    ) {
        // For a removal alert, tag is the formHeaderId that onRemovedTransferSelected passed. For
        // example, dismissing the alert for form 42 marks transfer 42 deleted and reloads the
        // list.
        when (dialogId) {
            REMOVED_TRANSFER_SELECTED -> {
                Log.debug("TransferActivity.dialogDismissed(): Remove transfer")
                dataAccess.markTransferFormDeleted(tag, true)
                updateTransferListFragment()
            }
        }
    }

    override fun dialogNegative(
        dialogId: Int,
        tag: Any,
    ) {
    }

    override fun dialogPositive(
        dialogId: Int,
        tag: Any,
    ) {
        when (dialogId) {
            // Confirming exit cancels the open form, pops back to the list and records the exit in
            // analytics.
            DIALOG_ID_FORM_EXIT -> {
                Log.debug("TransferActivity.dialogPositive(): Form exit")
                val pagerFragment = formPagerFragment
                if (pagerFragment != null) {
                    pagerFragment.cancelForm()
                }

                fragmentManager.popBackStack()
                Analytics.transferExit()
            }
        }
    }

    override fun fragmentAbort() {
        finish()
    }

    override fun onBackPressed() {
        Log.debug("TransferActivity.onBackPressed()")

        // The pager gets the first chance at the back press. If it does not consume it, an open
        // form asks for confirmation, and only the plain list falls through to the default
        // behavior.
        if (!FormPagerFragment.handleBackPress(fragmentManager)) {
            if (transferFormFragment != null) {
                showConfirmDialogFragment(DIALOG_ID_FORM_EXIT, R.string.form_exit_dialog, 0)
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.debug("TransferActivity.onCreate()")
        setContentView(R.layout.activity_transfers)

        // Without a login, or while logging out, the screen returns to MainActivity with CLEAR_TOP
        // and finishes before any fragment is created.
        if (!dataAccess.isLoggedIn() || dataAccess.isLoggingOut()) {
            Log.error("TransferActivity.onCreate(): Can't display transfer screen - not logged in or logging out in progress")
            val intent = Intent(this@TransferActivity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
            return
        }

        Utilities.setTheme(this)

        module = dataAccess.getModule(ModuleType.FormRouting)
        Utilities.setTitle(this, module?.name)

        var listAdded = false
        // After recreation the fragment manager restores the list by its tag, so the list is added
        // only when absent. listAdded records a fresh add, so the info dialog appears only then.
        var listFragment: Fragment? = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.TransfersListFragment")

        if (listFragment == null) {
            Log.debug("TransferActivity.onCreate(): List fragment not found")
            listFragment = addListFragment(intent.hasExtra(SUBMISSION_FAILURE))
            listAdded = true
        }

        // Are we given a particular form?
        if (intent.hasExtra(FORM_HEADER_ID)) {
            // A form named by the intent is marked read and opened with status New. The extra is
            // removed from this intent once consumed.
            val formHeaderId = intent.getLongExtra(FORM_HEADER_ID, -1)
            Log.debug("TransferActivity.onCreate(): formHeaderId={}", formHeaderId)
            intent.removeExtra(FORM_HEADER_ID)
            dataAccess.markTransferFormRead(formHeaderId)
            showTransferFormFragment(formHeaderId, SyncStatusType.New)
        } else if (listAdded) {
            Log.debug("TransferActivity.onCreate(): Showing help screen")
            (listFragment as TransferListFragment).showInfoDialog(dataAccess, this, false)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A new intent only refreshes the list, with failure mode set when it carries the
        // SUBMISSION_FAILURE key.
        updateTransferListFragment(intent.extras != null && (intent.extras as Bundle).containsKey(SUBMISSION_FAILURE))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Opens submission history restricted to the FormRouting module, passed by its enum
            // name.
            R.id.transferSubmissionHistoryMenuItem -> {
                val intent = Intent(this, SubmissionHistoryActivity::class.java)
                intent.putExtra("module_type", ModuleType.FormRouting.name)
                startActivity(intent)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Log.debug("TransferActivity.onPause()")
        // Paired with the registration in onResume, so list updates arrive only while the activity
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    override fun onRemovedTransferSelected(formHeaderId: Long) {
        Log.debug("TransferActivity.onRemovedTransferSelected(): formHeaderId={}", formHeaderId)
        // The formHeaderId travels as the dialog's tag and returns in dialogDismissed.
        showAlertDialogFragment(REMOVED_TRANSFER_SELECTED, R.string.transfer_removed, formHeaderId)
    }

    override fun onResume() {
        super.onResume()
        Log.debug("TransferActivity.onResume()")
        val filter = IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS")
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter)
    }

    override fun onSaveFormDraft(
        formData: FormData,
        tag: Any?,
    ) {
        Log.debug("TransferActivity.onSaveFormDraft(): formHeaderId={}", formData.formHeaderId)
        // Saves the form data, then leaves the pager and reloads the list so the change shows.
        dataAccess.saveFormData(
            "",
            formData,
            true,
        )
        fragmentManager.popBackStack()
        updateTransferListFragment()
    }

    override fun onSendForm(
        form: Form,
        formData: FormData,
        tag: Any?,
    ) {
        try {
            Log.debug("TransferActivity.onSendForm(): formHeaderId={}", formData.formHeaderId)
            // Submission time and the last known location are stamped onto the data before it is
            // handed to submitFormData.
            formData.submitted = Date()
            formData.submittedAt = LocationMgr.getLastKnownModelLocation(this)
            dataAccess.submitFormData(
                this,
                module,
                form,
                formData,
            )

            // These run only if submission did not throw. On an exception the pager stays open,
            // the message is shown and the error is logged and reported.
            fragmentManager.popBackStack()
            updateTransferListFragment()
            Toast.makeText(this, R.string.form_submitted, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Utilities.showMessage(MainApp.getAppContext(), e.message)
            Log.error("onSendForm: ", e)
            ErrorReporter.reporter.report(e)
        }
    }

    override fun onSignatureActivityVisibilityChange(visible: Boolean) {
        setSignatureActivityVisible(visible)
    }

    override fun onStop() {
        super.onStop()
        // Each time the screen stops, a badge-update broadcast is sent.
        Broadcast.send(this, "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE")
    }

    override fun onTransferSelected(
        formHeaderId: Long,
        syncStatus: SyncStatusType,
    ) {
        Log.debug("TransferActivity.onTransferSelected(): formHeaderId={}", formHeaderId)
        showTransferFormFragment(formHeaderId, syncStatus)
    }

    override fun onTransportError() {
        // A transport error leaves this screen for MainActivity.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onUnreadTransferSelected(formHeaderId: Long) {
        Log.debug("TransferActivity.onUnreadTransferSelected(): formHeaderId={}", formHeaderId)
        // Marks the transfer read and refreshes the list without opening the form.
        dataAccess.markTransferFormRead(formHeaderId)
        updateTransferListFragment()
    }
}
