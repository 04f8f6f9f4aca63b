/*
 * Base fragment that reports pause and resume to AppVisibilityMonitor, closes its options menu on
 * stop, and offers helpers for alert, confirm and progress dialogs. The alert and confirm helpers
 * set this fragment as the dialog's target, so a subclass that implements the dialog's Listener
 * gets its callbacks. The progress helpers find the dialog by one fixed tag, so showing and
 * closing act on the same instance. Most other overrides only call super.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.federal.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFragment extends Fragment {
    /**
     * Every subclass shares this logger, named after BaseFragment.
     */
    protected static final Logger Log = LoggerFactory.getLogger(BaseFragment.class);
    /**
     * Captured in onCreateOptionsMenu so onStop can close a menu that is still open.
     */
    private Menu menu;

    protected void closeProgressDialog() {
        // Uses the same tag as showProgressDialog; if no progress dialog is showing, nothing
        // happens.
        DialogFragment progressDialogFragment = (DialogFragment) this.getFragmentManager().findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }
    }

    protected void dismissMenu() {
        if (menu != null) {
            menu.close();
        }
    }

    /**
     * Any status other than the three matched strings, including unexpected text, is shown as
     * pending; a null status throws NullPointerException.
     */
    public String localizeTransportStatus(Resources res, String status) {
        if (status.equals("Completed")) {
            return res.getString(R.string.completed);
        } else if (status.equals("Failed")) {
            return res.getString(R.string.failed);
        } else if (status.equals("OK")) {
            return res.getString(R.string.ok);
        } else {
            return res.getString(R.string.pending);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Each fragment's resume and pause are reported, so the monitor can follow which fragments
        // are visible.
        AppVisibilityMonitor.getInstance().onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppVisibilityMonitor.getInstance().onFragmentResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Closing the menu on stop keeps it from staying open after the fragment leaves the
        // screen.
        dismissMenu();
    }

    protected void showAlertDialog(int dialogId, int messageId, long tag1, long tag2) {
        // Resolves the resource to text first, so both overloads go through the String version
        // below.
        final String message = getString(messageId);
        this.showAlertDialog(dialogId, message, tag1, tag2);
    }

    protected void showConfirmDialog(int dialogId, int messageId, int positiveButtonId, int negativeButtonId, Object tag) {
        final ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(dialogId, messageId, positiveButtonId, negativeButtonId, tag);
        // Setting the target lets the confirm dialog choose this fragment as its listener when it
        // implements ConfirmDialogFragment.Listener.
        confirmDialogFragment.setTargetFragment(this, 0);
        confirmDialogFragment.show(getFragmentManager(), ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG);
    }

    protected void showProgressDialog() {
        DialogFragment progressDialogFragment = (DialogFragment) this.getFragmentManager().findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        // If a dialog with the tag is already found, calling this again shows no second one.
        if (progressDialogFragment == null) {
            progressDialogFragment = ProgressDialogFragment.newInstance(-1);
            progressDialogFragment.show(this.getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        }
    }

    protected void showAlertDialog(int dialogId, String message, long tag1, long tag2) {
        final AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(dialogId, message, tag1, tag2);
        alertDialogFragment.setTargetFragment(this, 0);
        alertDialogFragment.show(getFragmentManager(), AlertDialogFragment.ALERT_DIALOG_FRAGMENT_TAG);
    }
}
