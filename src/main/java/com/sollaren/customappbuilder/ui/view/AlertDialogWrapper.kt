package com.sollaren.customappbuilder.ui.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment

/**
 * A wrapper/helper class to abstract away the calls to [AlertDialogFragment] and work around the
 * lifecycle constraints of `FragmentManager`.
 */
class AlertDialogWrapper {

    /**
     * Each non-OK code names the check that stopped the dialog; the dialog is created and shown
     * only when every check passes.
     */
    enum class ResultCode {
        OK,
        ACTIVITY_NULL_OR_FINISHED_OR_DESTROYED,
        FRAGMENT_NULL_OR_NOT_VISIBLE,
        ALREADY_SHOWN,
        ILLEGAL_STATE_EXCEPTION
    }

    /**
     * A method that will display an [AlertDialogFragment] belonging to the supplied [activity] with
     * the supplied parameters if the supplied [activity] is not `null`, not finished and not destroyed,
     * the supplied [fragment] is `null` or visible, and assuming it hasn't already been shown.
     *
     * @param dialogType        See [AlertDialogFragment.newInstance] for more.
     * @param tag               See [FragmentManager.findFragmentByTag] for more.
     * @param messageResId      This method will pass the plain text equivalent of this resource ID
     *                          as the message param to [AlertDialogFragment.newInstance]
     * @param activity          See also [Activity.isFinishing] and [Activity.isDestroyed].
     * @param fragment          See also [Fragment.isVisible]
     */
    @Suppress("deprecation")
    fun showDialog(
        dialogType: Int,
        tag: String,
        messageResId: Int,
        activity: FragmentActivity?,
        fragment: Fragment?
    ): ResultCode {
        activity ?: return ResultCode.ACTIVITY_NULL_OR_FINISHED_OR_DESTROYED
        //if we are not able to post the dialog validate that we have a reference to the context and that it is not finishing.
        if (activity.isFinishing || activity.isDestroyed) {
            return ResultCode.ACTIVITY_NULL_OR_FINISHED_OR_DESTROYED // NOSONAR
        }

        // A null fragment passes this check; only a fragment that is supplied but not visible
        // stops the dialog.
        if (fragment != null && !fragment.isVisible) {
            return ResultCode.FRAGMENT_NULL_OR_NOT_VISIBLE
        }

        val supportFragmentManager = activity.supportFragmentManager

        // The tag doubles as a duplicate guard: repeating a call with the same tag while the
        // earlier dialog is still attached returns ALREADY_SHOWN.
        if (supportFragmentManager.findFragmentByTag(tag) != null) {
            return ResultCode.ALREADY_SHOWN
        }

        val alertDialogFragment =
            AlertDialogFragment.newInstance(
                dialogType,
                activity.getString(messageResId),
                0,
                0
            )

        // A target fragment is set only when one was supplied, always with request code 0.
        fragment
            ?.let { alertDialogFragment.setTargetFragment(fragment, 0) }

        // show() can throw IllegalStateException after the activity's state is saved; that case is
        // returned as a code instead of crashing.
        return try {
            alertDialogFragment.show(supportFragmentManager, tag)
            ResultCode.OK
        } catch (e: IllegalStateException) {
            ResultCode.ILLEGAL_STATE_EXCEPTION
        }
    }
}
