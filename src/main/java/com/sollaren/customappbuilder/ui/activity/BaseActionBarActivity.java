package com.sollaren.customappbuilder.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the app's action bar activities. Reports resume and pause to AppVisibilityMonitor and
 * receives push broadcasts only while resumed. Subclasses overriding onResume or onPause must
 * call super.
 */
public class BaseActionBarActivity extends AppCompatActivity {
    public static final Logger Log = LoggerFactory.getLogger(BaseActionBarActivity.class);

    protected static final String DOWNLOAD_IN_PROGRESS = "download_in_progress";
    protected static final String DOWNLOAD_MESSAGE = "download_message";

    /**
     * Set in onCreate, so subclasses may use it right after super.onCreate.
     */
    protected FragmentManager fragmentManager;
    protected PushReceivedBroadcastReceiver pushReceivedBroadcastReceiver;

    protected ProgressDialog pd;
    protected boolean downloadInProgress;
    protected String downloadMessage;

    private boolean recreateSuppressed;
    private boolean signatureActivityVisible;

    public PushReceivedBroadcastReceiver getPushReceivedBroadcastReceiver() {
        return pushReceivedBroadcastReceiver;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        pushReceivedBroadcastReceiver = new PushReceivedBroadcastReceiver(fragmentManager);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pushReceivedBroadcastReceiver.unregister(this);
        AppVisibilityMonitor.getInstance().onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppVisibilityMonitor.getInstance().onActivityResume(this);
        pushReceivedBroadcastReceiver.register(this);
    }

    /**
     * A recreate request is ignored after suppressActivityRecreate(), and while the signature
     * screen started from this activity is showing, so its result reaches this instance.
     */
    @Override
    public void recreate() {
        if (recreateSuppressed || signatureActivityVisible) {
            Log.debug("recreate(): Suppressed - {}", getClass().getSimpleName());
            return;
        }
        super.recreate();
    }

    /**
     * Pops the back stack unless the state is already saved, when a pop would throw.
     */
    public void safePopBackstack() {
        if (!fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack();
        }
    }

    public void setSignatureActivityVisible(boolean visible) {
        signatureActivityVisible = visible;
    }

    /**
     * The alert calls back the activity's AlertDialogFragment.Listener with the tag.
     */
    public void showAlertDialogFragment(int dialogId, int messageId, long tag) {
        AlertDialogFragment.newInstance(dialogId, messageId, tag, 0L)
                .show(fragmentManager, AlertDialogFragment.ALERT_DIALOG_FRAGMENT_TAG);
    }

    /**
     * The confirmation calls back the activity's ConfirmDialogFragment.Listener with the tag.
     */
    public void showConfirmDialogFragment(int dialogId, int messageId, Object tag) {
        ConfirmDialogFragment.newInstance(dialogId, messageId, tag)
                .show(fragmentManager, ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG);
    }

    public void showConfirmDialogFragment(int dialogId, String message, Object tag) {
        ConfirmDialogFragment.newInstance(dialogId, message, tag)
                .show(fragmentManager, ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG);
    }

    public void suppressActivityRecreate() {
        recreateSuppressed = true;
    }
}
