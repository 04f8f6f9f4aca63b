/*
 * Drives runtime permission requests. requestPermissions works out which permissions are missing,
 * then reports them granted, shows an info or settings dialog, reports a denial, or asks the
 * platform. The host routes dialog buttons to dialogPositive and dialogNegative and the platform
 * result to onRequestPermissionsResult, and all of these read the request fields stored by
 * requestPermissions. The history set goes to Listener.savePermissionHistory before the platform
 * prompt and again when its result arrives, so the host must pass the saved set back on the next
 * call.
 */
package com.sollaren.customappbuilder.utilities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime permission requests for an activity, or for a fragment when one is given. The host
 * forwards its dialog callbacks and onRequestPermissionsResult here. The permission history holds
 * every permission requested so far plus the flags below, and goes back through
 * Listener.savePermissionHistory.
 */
public class PermissionManager {
    private static final Logger Log = LoggerFactory.getLogger(PermissionManager.class);

    /**
     * These flag strings live in the same history set as permission names; REQUEST_IN_PROGRESS is
     * added by request and removed when the platform result arrives.
     */
    private static final String REQUEST_IN_PROGRESS = "permission_request_in_progress";
    private static final String GPS_TRACKING_PERMISSIONS_DISABLED = "gps_tracking_permissions_disabled";
    private static final String GPS_TRACKING_PERMISSIONS_GRANTED = "gps_tracking_permissions_granted";

    private static final int DIALOG_ID_PERMISSION_INFO = 500;
    private static final int DIALOG_ID_PERMISSION_SETTINGS = 501;
    private static final int DIALOG_ID_BACKGROUND_TRACKING_DISCLOSURE = 502;
    private static final int REQUEST_CODE_PERMISSIONS = 500;

    /**
     * The activity serves permission checks, rationale queries and the settings intent; a non-null
     * fragment takes over the platform request and supplies the FragmentManager for dialogs.
     */
    private final FragmentActivity activity;
    private final Fragment fragment;

    /**
     * State of the request in flight, set only once requestPermissions decides to go ahead; the
     * dialog and result callbacks read it later, so they always act on the latest request.
     */
    private String[] requestedPermissions;
    private Set<String> permissionHistory;
    private Listener listener;
    private int infoResId;

    public PermissionManager(FragmentActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Mutates and returns the same set, so the result can go straight to savePermissionHistory.
     */
    public static Set<String> clearRequestInProgress(Set<String> permissionHistory) {
        permissionHistory.remove(REQUEST_IN_PROGRESS);
        return permissionHistory;
    }

    public boolean allLocationPermissionsGranted(Context context) {
        return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Before Q there are no separate activity recognition and background location permissions.
     */
    public boolean allBackgroundTrackingPermissionsGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || (checkPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                && checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    /**
     * The GPS flag accessors touch only the set passed in; the setters add the flag and return
     * that set for the caller to save.
     */
    public boolean getGpsTrackingPermissionsDisabled(Set<String> permissionHistory) {
        return permissionHistory.contains(GPS_TRACKING_PERMISSIONS_DISABLED);
    }

    public Set<String> setGpsTrackingPermissionsDisabled(Set<String> permissionHistory) {
        permissionHistory.add(GPS_TRACKING_PERMISSIONS_DISABLED);
        return permissionHistory;
    }

    public boolean getGpsTrackingPermissionsGranted(Set<String> permissionHistory) {
        return permissionHistory.contains(GPS_TRACKING_PERMISSIONS_GRANTED);
    }

    public Set<String> setGpsTrackingPermissionsGranted(Set<String> permissionHistory) {
        permissionHistory.add(GPS_TRACKING_PERMISSIONS_GRANTED);
        return permissionHistory;
    }

    /**
     * Already granted permissions report onGranted with requested false. Otherwise the info
     * message (infoResId) is shown first when informational is set or the platform asks for a
     * rationale. A permission denied for good is reported as denied, after offering the app
     * settings when showSettingsIfDenied is set. While a request is in progress, new ones are
     * ignored.
     */
    public void requestPermissions(String[] permissions, Set<String> permissionHistory, Listener listener,
                                   int infoResId, boolean informational, boolean showSettingsIfDenied) {
        List<String> missing = new ArrayList<>();
        boolean showRationale = false;
        boolean deniedForGood = false;

        // Worked case: asking for fine and coarse location, with fine granted, coarse missing, no
        // rationale and coarse already in the history, gives missing=[coarse] and
        // deniedForGood=true.
        for (String permission : permissions) {
            if (!checkPermission(activity, permission)) {
                missing.add(permission);
                boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                showRationale |= rationale;
                // Without a rationale, a permission asked for before was denied with "don't ask again".
                deniedForGood |= !rationale && permissionHistory.contains(permission);
            }
        }

        // The granted report uses the first requested name, so permissions must not be empty; this
        // check runs before the in-progress check, so it reports granted even while another
        // request runs.
        if (missing.isEmpty()) {
            listener.onGranted(permissions[0], false);
            return;
        }

        if (permissionHistory.contains(REQUEST_IN_PROGRESS)) {
            Log.debug("requestPermissions(): Request already in progress, ignoring {}", missing);
            return;
        }

        this.requestedPermissions = missing.toArray(new String[0]);
        this.permissionHistory = permissionHistory;
        this.listener = listener;
        this.infoResId = infoResId;

        if (informational || showRationale) {
            showDialog(DIALOG_ID_PERMISSION_INFO);
        } else if (deniedForGood) {
            if (showSettingsIfDenied) {
                showDialog(DIALOG_ID_PERMISSION_SETTINGS);
            } else {
                deny(requestedPermissions[0]);
            }
        } else {
            request();
        }
    }

    /**
     * OK on the info dialog goes on to the platform prompt; OK on the settings dialog opens this
     * app's details page and reports the denial at once, without waiting for the user to return.
     */
    public void dialogPositive(int dialogId, Object data) {
        if (dialogId == DIALOG_ID_PERMISSION_INFO) {
            request();
        } else if (dialogId == DIALOG_ID_PERMISSION_SETTINGS) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            deny(requestedPermissions[0]);
        }
    }

    public void dialogNegative(int dialogId, Object data) {
        // Cancel on the disclosure refuses background tracking, as the last request's refusal.
        if (dialogId == DIALOG_ID_PERMISSION_INFO || dialogId == DIALOG_ID_PERMISSION_SETTINGS
                || (dialogId == DIALOG_ID_BACKGROUND_TRACKING_DISCLOSURE && listener != null)) {
            deny(requestedPermissions[0]);
        }
    }

    /**
     * The in-progress flag is cleared and saved before any callback, so a denied result still
     * unblocks the next request.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result without a request from this manager (e.g. after the host was recreated) is
        // ignored.
        if (requestCode != REQUEST_CODE_PERMISSIONS || listener == null) {
            return;
        }

        listener.savePermissionHistory(clearRequestInProgress(permissionHistory));

        // The first refused permission is reported and the rest are not looked at; onGranted is
        // reached only when every entry is granted.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.debug("onRequestPermissionsResult(): Denied {}", permissions[i]);
                deny(permissions[i]);
                return;
            }
        }

        // An empty result means the request was cancelled.
        if (grantResults.length == 0) {
            deny(requestedPermissions[0]);
        } else {
            listener.onGranted(permissions[0], true);
        }
    }

    /**
     * The host handles OK on dialog 502 itself once the user has read the disclosure.
     */
    public void showBackgroundTrackingDisclosureDialog() {
        ConfirmDialogFragment.newInstance(DIALOG_ID_BACKGROUND_TRACKING_DISCLOSURE,
                R.string.gps_tracking_module_permission_info, R.string.ok, R.string.cancel, null)
                .show(activity.getSupportFragmentManager(), ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG);
    }

    /**
     * onDenied names the stored request's first permission, then the one actually refused; it
     * needs a request to have been stored, because it reads listener and requestedPermissions.
     */
    private void deny(String permission) {
        listener.onDenied(requestedPermissions[0], permission);
    }

    /**
     * Recording each name is what lets a later call treat a missing permission without a rationale
     * as denied for good; the flag is saved before the prompt opens.
     */
    private void request() {
        for (String permission : requestedPermissions) {
            permissionHistory.add(permission);
        }
        permissionHistory.add(REQUEST_IN_PROGRESS);
        listener.savePermissionHistory(permissionHistory);

        // Fragment.requestPermissions delivers the result to that fragment's
        // onRequestPermissionsResult, and the activity route delivers it to the activity's; the
        // host must forward it here.
        if (fragment != null) {
            fragment.requestPermissions(requestedPermissions, REQUEST_CODE_PERMISSIONS);
        } else {
            ActivityCompat.requestPermissions(activity, requestedPermissions, REQUEST_CODE_PERMISSIONS);
        }
    }

    private void showDialog(int dialogId) {
        ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(dialogId, infoResId, R.string.ok, R.string.cancel, null);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // A target fragment must share its FragmentManager with the dialog, hence the parent
        // manager; setting the target lets the dialog reach the fragment.
        if (fragment != null) {
            dialogFragment.setTargetFragment(fragment, 0);
            fragmentManager = fragment.getParentFragmentManager();
        }

        dialogFragment.show(fragmentManager, ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG);
    }

    /**
     * In onGranted, requested is false when nothing had to be asked. onDenied gets the stored
     * request's first permission and then the refused one, and these are the same for a dialog
     * refusal or a cancelled prompt.
     */
    public interface Listener {
        void onGranted(String permission, boolean requested);

        void onDenied(String permission, String deniedPermission);

        void savePermissionHistory(Set<String> permissionHistory);
    }
}
