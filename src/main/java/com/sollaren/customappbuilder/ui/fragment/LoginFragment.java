/*
 * Runs the login screen: it takes a user name and password, sends them with the current time, a
 * last known location and device passcode and root flags, and sends the caller on according to the
 * server's answer. The login button stays disabled until the location permission request in
 * onStart answers, whether granted or denied, and then a device time check runs. A single
 * ProgressDialog is shared by the login and EULA acceptance requests. loginInProgress and the last
 * progress message are saved so that a rebuilt view can show the dialog again. Errors lead to the
 * change password or expired password flows; a Eula result opens the EULA dialog, and any other
 * success reports completion to the hosting activity.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeviceTimeManager;
import com.sollaren.customappbuilder.utilities.ExtAppsManager;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Positive and negative dialog answers go to the PermissionManager, so that the permission dialogs
 * it opens with this fragment as target are answered there.
 */
public class LoginFragment extends BaseFragment implements ConfirmDialogFragment.Listener, AlertDialogFragment.Listener {
    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.LoginFragment";
    protected static final Logger Log = LoggerFactory.getLogger(LoginFragment.class);

    /**
     * Keys in the saved state Bundle; onSaveInstanceState writes them and onActivityCreated reads
     * them back.
     */
    public static String LOGIN_IN_PROGRESS = "login_in_progress";
    public static String LOGIN_MESSAGE = "login_message";

    /**
     * Set to true when a login request is sent and back to false in either of its callbacks; it
     * decides whether a rebuilt view shows the progress dialog again.
     */
    private boolean loginInProgress;
    /**
     * Holds the last progress text from the transport, so that a recreated dialog can show it
     * instead of an empty message.
     */
    private String loginMessage;
    private EditText uname;
    private EditText pword;
    private TextView buttonLogin;
    private TextView forgotPassword;
    private TextView buttonTerms;
    private TextView buttonPrivacy;
    private ConstraintLayout buttonNotificaiton;
    private TextView buttonDoNotSellMyInfo;
    /**
     * Shared by login and setEulaAccepted; each show replaces the reference, so callbacks dismiss
     * whichever dialog is current.
     */
    private ProgressDialog pd;
    private Activity activity;
    private IDataAccess da;
    private Resources res;
    /**
     * Filled from the fields by login(); login(boolean, String) reuses these values, so a retry
     * after EULA acceptance sends the same credentials.
     */
    private String userName;
    private String password;
    MainActivityInterface fragmentInterface;

    private PermissionManager permissionManager;
    /**
     * Stays false until the permission request answers, so onResume runs no device time check
     * before the first one starts from the permission callback.
     */
    private boolean enableOnResumeDeviceTimeCheck = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this instance, including pd and loginInProgress, across configuration changes; the
        // Bundle covers the case where the fragment is created anew.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            loginInProgress = savedInstanceState.getBoolean(LOGIN_IN_PROGRESS, false);
            loginMessage = savedInstanceState.getString(LOGIN_MESSAGE);
        }

        // Pre-fills the name saved by login(boolean, String) before its last request.
        uname.setText(da.getUserName());

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        if (forgotPassword != null) {
            forgotPassword.setFocusable(false);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentInterface.onResetPasswordRequest();
                }
            });
        }

        // A login was still running when the view was rebuilt. Reuse the retained dialog while it
        // shows; otherwise (onDetach closed it with the old activity) create one on this activity
        // with the last progress message.
        if (loginInProgress) {
            if (pd == null || !pd.isShowing())
                pd = ProgressDialog.show(activity, null, loginMessage);
        }

        // Only secure builds look up this container in onCreateView, so in other builds it is null
        // and gets no listener.
        if (com.sollaren.customappbuilder.utilities.BuildConfigUtils.isSecure() && buttonNotificaiton != null) {
            buttonNotificaiton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySystemUseNotification();
                }
            });
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The host activity must implement MainActivityInterface, otherwise this cast throws
        // ClassCastException.
        this.fragmentInterface = (MainActivityInterface) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        res = getResources();
        // Must be set here, before onActivityCreated and onStart read the saved user name and the
        // permission history.
        da = DataAccess.getInstance();

        // Only phones are locked to portrait; tablets keep any orientation.
        if (!Utilities.isTablet())
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Starts location updates early, so that the login request can read a last known location.
        LocationMgr.INSTANCE.enableLocationUpdates(requireContext(), true);
        permissionManager = new PermissionManager(requireActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        uname = view.findViewById(R.id.login_username);
        pword = view.findViewById(R.id.login_password);
        buttonLogin = view.findViewById(R.id.button_login);
        // Enabled only from the permission callbacks in requestPermissions, so no login can start
        // before the permission prompt has been answered.
        buttonLogin.setEnabled(false);
        forgotPassword = view.findViewById(R.id.forgot_password);

        if (com.sollaren.customappbuilder.utilities.BuildConfigUtils.isSecure()) {
            buttonNotificaiton = view.findViewById(R.id.system_use_text_container);
        }
        buttonDoNotSellMyInfo = view.findViewById(R.id.do_not_sell_my_info);

        if (buttonDoNotSellMyInfo != null) {
            buttonDoNotSellMyInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDoNotSellMyInfo();
                }
            });
        }

        buttonDoNotSellMyInfo = view.findViewById(R.id.do_not_sell_my_info);
        buttonDoNotSellMyInfo.setVisibility(View.GONE);

        buttonTerms = view.findViewById(R.id.login_terms);
        if (buttonTerms != null) {
            buttonTerms.setOnClickListener(v -> launchTerms());
        }

        buttonPrivacy = view.findViewById(R.id.login_privacy);
        if (buttonPrivacy != null) {
            buttonPrivacy.setOnClickListener(v -> launchPrivacy());
        }

        // Sets content descriptions from the same strings as the labels, so UI tests can find the
        // fields and buttons.
        if (Utilities.isUiTestingEnabled()) {
            uname.setContentDescription(res.getString(R.string.login_username));
            pword.setContentDescription(res.getString(R.string.login_password));
            buttonLogin.setContentDescription(res.getString(R.string.login_signin));
            forgotPassword.setContentDescription(res.getString(R.string.login_forgot_password));
        }

        // With no action bar, the container is instead sized to fill its parent using
        // RelativeLayout parameters.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.hide();
        } else if (container != null) {
            container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        ViewGroup layout = view.findViewById(R.id.login_fragment_layout);

        ImageView imageView = view.findViewById(R.id.login_fragment_brand);

        // Returns false, so the long click is not marked as consumed.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                fragmentInterface.onVersionLongPress();
                return false;
            }
        });

        // The version view is found by tag and shows versionName followed by versionCode, e.g.
        // name 2.3 and code 45 give "2.3 (45) ".
        TextView version = view.findViewWithTag("login_version");

        if (version != null) {
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                version.setText(pInfo.versionName.concat(" (" + pInfo.versionCode + ") "));
                version.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        fragmentInterface.onVersionLongPress();
                        return false;
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        layout.setBackgroundDrawable(Utilities.getGradientBackgroundDrawable(getActivity()));

        return view;
    }

    /**
     * Uses the field values as the credentials and starts a first attempt with the EULA not
     * accepted and no replacement password.
     */
    private void login() {
        userName = uname.getText().toString();
        password = pword.getText().toString();

        if (validate(userName, password)) {
            Utilities.hideKeyboard(requireContext(), getView());
            login(false, null);
        }
    }

    /**
     * The name is checked first, so at most one message appears per attempt. Only an empty string
     * fails; a single space has length 1 and passes.
     */
    private boolean validate(String userName, String password) {
        if (userName.length() < 1) {
            Utilities.showMessage(activity, activity.getResources().getString(R.string.uname_toast));
            uname.requestFocus();
            return false;
        }
        if (password.length() < 1) {
            Utilities.showMessage(activity, activity.getResources().getString(R.string.pword_toast));
            pword.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The dialog belongs to the activity being left, so it is dismissed here; loginInProgress is
     * left unchanged so that onActivityCreated can show it again on the new activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (pd != null)
            pd.dismiss();
    }

    /**
     * Only closes any showing dialog; loginInProgress was already cleared by the login callback
     * that led to the EULA.
     */
    public void eulaRejected() {
        if (pd != null)
            if (pd.isShowing())
                pd.dismiss();
    }

    /**
     * Reports acceptance for activateUserId; on success it logs in again with eulaAccepted true
     * and the stored credentials, and on error it shows the message and leaves the user on this
     * screen.
     */
    public void setEulaAccepted(int activateUserId) {
        pd = ProgressDialog.show(activity, null, res.getString(R.string.progress_set_eula_accepted));

        TransportManager.getInstance().getCabApiClient().setEulaAccepted(activateUserId, "EulaAccepted", new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                if (pd != null)
                    if (pd.isShowing())
                        pd.dismiss();

                Utilities.showMessage(activity, error.toString());
            }

            @Override
            public void onRequestSuccess(Object data) {
                if (pd != null)
                    if (pd.isShowing())
                        pd.dismiss();
                // A null password keeps this.password from the earlier attempt, so the same
                // credentials are sent again.
                login(true, null);
            }

            @Override
            public void onRequestProgress(String message) {
            }
        });
    }

    /**
     * A non-null password replaces both the field text and the stored password before the request
     * is sent.
     */
    public void login(boolean eulaAccepted, String password) {
        if (password != null) {
            pword.setText(password);
            this.password = password;
        }

        // The dialog starts with no message; onRequestProgress fills it in.
        pd = ProgressDialog.show(activity, null, null);

        loginInProgress = true;
        // The name is saved before the request returns, so it is pre-filled next time even if
        // login fails.
        da.saveUserName(userName);
        da.startLogin(activity);
        // Both SecurityManager checks return ints, and only a value of 1 is sent as true.
        TransportManager.getInstance().getCabApiClient().loginAndSetup(userName, this.password, DateTime.now(),
                LocationMgr.INSTANCE.getLastKnownLocation(requireContext(), 70000L),
                com.sollaren.customappbuilder.utilities.SecurityManager.checkPasscodeEnabled(activity) == 1,
                com.sollaren.customappbuilder.utilities.SecurityManager.checkDeviceRooted(activity) == 1, eulaAccepted, "Login", new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                loginInProgress = false;
                if (pd != null)
                    if (pd.isShowing())
                        pd.dismiss();
                // A temporary password takes precedence over an expired one; any other error is
                // shown as a message.
                if (error.hasTemporaryPassword()) {
                    fragmentInterface.onChangePasswordRequest();
                } else if (error.isPasswordExpired()) {
                    fragmentInterface.onPasswordExpired(error.getPasswordLifetime(), error.getEmailAddress());
                } else {
                    Utilities.showMessage(activity, error.toString());
                }
            }

            @Override
            public void onRequestSuccess(Object data) {
                loginInProgress = false;
                if (pd != null)
                    if (pd.isShowing())
                        pd.dismiss();

                // A Eula result opens the EULA dialog instead of completing the login; null or any
                // other result completes it.
                if (data != null && data instanceof Eula)
                    displayEula((Eula) data);
                else
                    fragmentInterface.onLoginComplete();
            }

            @Override
            public void onRequestProgress(final String message) {
                // pd is changed on the UI thread, while loginMessage is set right away, so
                // onSaveInstanceState can save the newest text.
                Runnable task = new Runnable() {
                    public void run() {
                        pd.setMessage(message);
                    }
                };

                loginMessage = message;
                activity.runOnUiThread(task);
            }
        });
    }

    private void displayEula(Eula eula) {
        EulaDialogFragment fragment = EulaDialogFragment.newInstance(eula, false);
        fragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment");
    }

    private void displaySystemUseNotification() {
        SystemUseDialogFragment fragment = SystemUseDialogFragment.newInstance();
        fragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.SystemUseDialogFragment");
    }

    @Override
    public void dialogDismissed(int id, long taskId, long subTaskId) {
        // Intentionally empty
    }

    @Override
    public void dialogPositive(int dialogId, Object customData) {
        permissionManager.dialogPositive(dialogId, customData);
    }

    @Override
    public void dialogNegative(int dialogId, Object customData) {
        permissionManager.dialogNegative(dialogId, customData);
    }

    @Override
    public void onStart() {
        super.onStart();
        requestPermissions();
    }

    private void requestPermissions() {
        // Fine and coarse location are requested together with the stored history; both the grant
        // and deny callbacks enable login and check the device time, so a refused permission never
        // blocks login.
        permissionManager.requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                da.getPermissionHistory(),
                new PermissionManager.Listener() {
                    @Override
                    public void onGranted(String permission, boolean allPermissionsGranted) {
                        enableOnResumeDeviceTimeCheck = true;
                        buttonLogin.setEnabled(true);
                        checkDeviceTime();
                    }

                    @Override
                    public void onDenied(String permission, String uri) {
                        enableOnResumeDeviceTimeCheck = true;
                        buttonLogin.setEnabled(true);
                        checkDeviceTime();
                    }

                    @Override
                    public void savePermissionHistory(Set<String> strings) {
                        da.savePermissionHistory(strings);
                    }
                },
                R.string.location_permission_info,
                false,
                false
        );
    }

    /**
     * Passes this fragment and null to DeviceTimeManager for the device time check.
     */
    private void checkDeviceTime() {
        DeviceTimeManager.INSTANCE.checkDeviceTime(requireActivity(), this, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the reads in onActivityCreated, so an in-progress login keeps its dialog and
        // message after recreation.
        outState.putBoolean(LOGIN_IN_PROGRESS, loginInProgress);
        outState.putString(LOGIN_MESSAGE, loginMessage);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the first permission answer, every resume checks the device time again.
        if (enableOnResumeDeviceTimeCheck) {
            checkDeviceTime();
        }
    }

    /**
     * Launches the do not sell my information web page
     */
    private void launchDoNotSellMyInfo() {
        final String url = getString(R.string.do_not_sell_url);
        ExtAppsManager.launchBrowser(requireActivity(), url);
    }

    /**
     * Launches the privacy policy
     */
    private void launchPrivacy() {
        final String url = getString(R.string.privacy_policy);
        ExtAppsManager.launchBrowser(requireActivity(), url);
    }

    /**
     * Launches the terms page
     */
    private void launchTerms() {
        final String url = getString(R.string.non_auth_eula_url);
        ExtAppsManager.launchBrowser(requireActivity(), url);
    }

    /**
     * Appends the configured domain to a user name that doesn't contain it
     */
    private void addRepublicDomain() {
        // Only the user name is lower-cased before the search, and the domain is appended exactly
        // as stored in the resource.
        if (!userName.toLowerCase().contains(getString(R.string.republic_domain))) {
            userName = userName.concat(getString(R.string.republic_domain));
        }
    }
}
