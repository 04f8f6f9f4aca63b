/*
 * Runs the app's main screen. It picks what fills the single container (login, a grid or list
 * menu, a landing page when there are no modules, logout, or one of the password screens) from the
 * stored login state, and it routes menu picks, module taps and deep links to other activities.
 * Server calls for settings refresh, module update and language packs show a progress dialog and
 * record downloadInProgress and downloadMessage. When a call succeeds, the activity restarts by
 * relaunching its own intent, or it sets needMainActivityRestart so the next onResume does so if
 * the app is hidden. The login error, module update and password expiration receivers are
 * registered in onResume and unregistered in onPause, while the logout receiver is registered only
 * by startLogout. onResume then checks, in a fixed order, login errors, login state, security, GPS
 * permissions and device time before finishOnResume completes startup.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptUtils;
import com.sollaren.customappbuilder.jobs.LogoutJob;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguageItem;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.dialog.DialogURL;
import com.sollaren.customappbuilder.ui.fragment.AboutDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;
import com.sollaren.customappbuilder.ui.fragment.LogoutFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuGridFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuListFragment;
import com.sollaren.customappbuilder.ui.fragment.NoModuleLandingFragment;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpiredFragment;
import com.sollaren.customappbuilder.ui.fragment.ResetPasswordFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.customappbuilder.utilities.DeviceTimeManager;
import com.sollaren.customappbuilder.utilities.ExtAppsManager;
import com.sollaren.customappbuilder.utilities.LocaleManager;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.SecurityManager;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.sollaren.federal.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main activity of application.  Handles login, app settings update, etc.
 */
public class MainActivity extends BaseActionBarActivity implements MainActivityInterface,
		InputDialogInterface,AlertDialogFragment.Listener, ConfirmDialogFragment.Listener {
	public static final Logger Log = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Text that dialogOk compares with the input from dialog DIALOG_ID_URL_SWITCHER_PASSWORD; only
	 * an exact match opens the URL dialog.
	 */
	public static final String URL_SWITCHER_PASSWORD = "8910";
	public static final int DIALOG_ID_URL_SWITCHER_PASSWORD = 1;
	/**
	 * Text that dialogOk compares with the input from dialog DIALOG_ID_DISABLE_SENTRIFY_PASSWORD;
	 * only an exact match unregisters this package and shows a confirmation.
	 */
	public static final String DISABLE_SENTRIFY_PASSWORD = "#$#$NoSentrify$#$#";
	public static final int DIALOG_ID_DISABLE_SENTRIFY_PASSWORD = 2;
	public static final int DIALOG_ID_SECURITY_ERRORS = 3;
	/**
	 * Request code given to the Play Services error dialog; onActivityResult matches it to
	 * re-check availability and then end the app.
	 */
	public static final int DIALOG_ID_PLAY_SERVICES_ISSUE = 9000;
	public static String DIALOG_URL_TAG = "dialog_url_tag";
	/**
	 * Set when a download or login finishes while the app is not visible; onResume clears it and
	 * restarts the activity, so the restart waits until the user can see it.
	 */
	private boolean needMainActivityRestart = false;
	/**
	 * True from requestGpsPermissions until a denial or a background-permission grant clears it.
	 * While it is set, onResume skips the permission, disclosure and device-time chain, so
	 * resuming behind the system permission dialog does not start a second request.
	 */
	private boolean gpsPermissionsRequestInProgress = false;
	private IDataAccess dataAccess;
	private Resources res;
	private PermissionManager permissionManager;
	/**
	 * Registered only by startLogout, so LOGGED_OUT is handled only after a logout has begun here;
	 * on receipt, finishLogout unregisters it and shows the login screen.
	 */
	private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.LOGGED_OUT", null)) {
				finishLogout();
			}
		}
	};
	/**
	 * Starts a logout on a login error; startLogout unregisters this receiver first, so further
	 * login errors during the logout do not restart it.
	 */
	private BroadcastReceiver loginErrorBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.LOGIN_ERROR", null)) {
				startLogout();
			}
		}
	};
	/**
	 * Reads the serialized action from the broadcast. Refresh reloads all settings, subject to
	 * okToRefreshSettings; Removed rebuilds the menu from the remaining modules; any other action
	 * downloads the single module through updateModule.
	 */
	private BroadcastReceiver moduleUpdateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_MODULE", null)) {
				ModuleUpdateAction action = (ModuleUpdateAction) intent.getSerializableExtra("update_module_action");
				if (action.getAction() == ModuleUpdateActionType.Refresh) {
					refresh(true, true);
				} else if (action.getAction() == ModuleUpdateActionType.Removed) {
					showMenuFragment(false);
				} else {
					updateModule(action);
				}
			}
		}
	};
	/**
	 * Passes true so the expiration prompt appears only while the app and this activity are
	 * visible.
	 */
	private BroadcastReceiver passwordExpirationBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utilities.validateIntentAction(intent,
					"com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY", null)) {
				tryShowPasswordExpirationDialogFragment(true);
			}
		}
	};

	private void checkDeviceRooted() {
		// A result of 1 is treated as rooted and shows the security alert; any other value is
		// logged as a pass.
		int result = SecurityManager.checkDeviceRooted(this);
		if (result == 1) {
			showAlertDialogFragment(DIALOG_ID_SECURITY_ERRORS, R.string.device_insecure_error, 0L);
			Log.error("Root checks failed - device is rooted");
		} else {
			Log.info("Root checks passed - device is not rooted");
		}
	}

	private boolean checkDeviceTime() {
		// Callers run finishOnResume directly only when this returns false; on true, finishing the
		// resume depends on the callback passed here.
		return DeviceTimeManager.INSTANCE.checkDeviceTime(this, null, ignored -> finishOnResume());
	}

	/**
	 * Tells the user if Google Play Services is available.  Returns true on success else false.  If
	 * {@code handleEULAResult} is true, on failure, handles errors if possible and exits the
	 * application.
	 */
	private boolean checkPlayServices(boolean handleEULAResult) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		// Any status other than SUCCESS counts as failure; with handleEULAResult false the failure
		// is only logged and returned.
		int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			Log.error("Google Play Services check error: {}", googleApiAvailability.getErrorString(status));
			if (handleEULAResult) {
				if (googleApiAvailability.isUserResolvableError(status)) {
					// For a resolvable error the result comes back through onActivityResult with
					// DIALOG_ID_PLAY_SERVICES_ISSUE; cancelling the dialog instead shows the toast
					// and finishes the activity.
					googleApiAvailability.showErrorDialogFragment(this, status,
							DIALOG_ID_PLAY_SERVICES_ISSUE, new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									Log.error("User cancelled Google Play Services update or enable request");
									showGooglePlayServicesRequiredToast();
									finish();
								}
							}
					);
				} else {
					Log.error("Google Play Services is not available on this device");
					showGooglePlayServicesRequiredToast();
					// Without a user fix the activity finishes and delayedExit ends the process
					// two seconds later.
					finish();
					delayedExit();
				}
			}
			return false;
		}

		return true;
	}

	private void closeDialogFragments() {
		if (getSupportFragmentManager() != null) {
			// Dismisses only the dialog tagged with PushReceivedBroadcastReceiver.TAG, so a push
			// dialog does not stay over the logout screen.
			DialogFragment dialogFragment =
					(DialogFragment) getSupportFragmentManager().findFragmentByTag
							(PushReceivedBroadcastReceiver.TAG);
			if (dialogFragment != null)
				dialogFragment.dismiss();
		}
	}

	private void delayedExit() {
		// The tick interval equals the total, so onTick does no work; two seconds after start,
		// System.exit(0) ends the whole process, not just this activity.
		new CountDownTimer(2000, 2000) {

			@Override
			public void onFinish() {
				System.exit(0);
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}

		}.start();
	}

	private void displayLanguagePacksDialog() {
		// The current culture is passed so the dialog can mark it; the user's choice returns
		// through onLanguagePackSelected.
		LanguagePacksDialogFragment languagePackDialog = LanguagePacksDialogFragment.newInstance(dataAccess.getSelectedCulture());
		languagePackDialog.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment");
	}

	/**
	 * Called as the resume part of startup process.
	 */
	private void finishGpsTrackingPermissions() {
		//
		// Check device time before proceeding with the rest of the resume logic.
		//
		if (!checkDeviceTime()) {
			//
			// Continue with finish logic.
			//
			finishOnResume();
		}
	}

	private void finishLogout() {
		Log.debug("finishLogout(): Enter");
		// Unregistering here means a later LOGGED_OUT broadcast is ignored until startLogout
		// registers the receiver again.
		unRegisterLogoutBroadcastReceiver();
		showLoginFragment();
	}

	/**
	 * Completes resume processing: shows the help overlay or enables push processing, handles
	 * any pending module update action and, on secure builds, the password expiration prompt.
	 */
	private void finishOnResume() {
		//
		// Determine if help screen should be shown.
		//
		if (dataAccess.getModuleCount() != 0 && !dataAccess.getMainMenuHelpShown()) {
			// The help overlay is offered only when modules exist and it has not been marked
			// shown; showHelpOverlay marks it only when the menu fragment shows it.
			showHelpOverlay();
		} else {
			// Push broadcast processing, disabled in onCreate, is turned back on only in this
			// branch, so a resume that shows the help overlay leaves it disabled.
			PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing(this);
		}
		//
		// Handle any pending module update action.
		//
		dataAccess.handlePendingModuleUpdateAction(this);

		// The expiration prompt runs only on secure builds; false skips the visibility check
		// because the activity is resuming.
		if (BuildConfigUtils.isSecure()) {
			tryShowPasswordExpirationDialogFragment(false);
		}
	}

	private void forcePingRate() {
		// Toggles the stored flag; invalidateOptionsMenu rebuilds the options menu so it shows the
		// new state.
		boolean forcePingRate = !dataAccess.getForcePingRate();
		dataAccess.saveForcePingRate(forcePingRate);
		invalidateOptionsMenu();

		final LocationService locationService = MainApp.getInstance().getLocationService();
		// Stays -1 when no location service exists, which selects the generic error text below.
		int status = -1;
		if (locationService != null) {
			status = locationService.forcePingRateChange();
		}
		String statusMsg;
		// Example: the flag changes from false to true and the service returns 1, so the message
		// is force_ping_enabled filled with the clock_in_to_track text. Status 3 and every value
		// not listed fall to something_went_wrong.
		switch (status) {
			case 0:
				statusMsg = getString(R.string.tracking_in_progress);
				break;
			case 1:
				statusMsg = getString(R.string.clock_in_to_track);
				break;
			case 2:
				statusMsg = getString(R.string.no_scheduled_to_track);
				break;
			case 4:
				statusMsg = getString(R.string.tracking_disabled);
				break;
			default:
				statusMsg = getString(R.string.something_went_wrong);
				break;
		}
		String msg;
		if (forcePingRate) {
			msg = getString(R.string.force_ping_enabled, statusMsg);
		} else {
			msg = getString(R.string.intelligent_tracking_resumed, statusMsg);
		}
		Utilities.showMessage(this, msg);
		Log.debug("forcePingRate(): {}", msg);
	}

	/**
	 * One listener serves both refresh and updateModule. moduleUpdate true means
	 * finishModuleUpdateAction runs after either outcome, so the data layer can move to its next
	 * queued action.
	 */
	private RequestListener getRequestListener(final boolean moduleUpdate) {

		return new RequestListener() {

			@Override
			public void onRequestError(TransportError error) {
				// Clears the download state before any message, so onResume does not re-create the
				// progress dialog for a call that has ended.
				downloadInProgress = false;
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				setProgressBarIndeterminateVisibility(false);
				// Ignorable forbidden errors show no message and never store a login error; other
				// unauthorized, forbidden or gone errors are saved, and onResume turns a saved
				// error into a logout.
				if (!error.isIgnorableForbiddenError()) {
					Utilities.showMessage(MainActivity.this, error.toString());
					if (error.isUnauthroizedOrForbiddenOrGone()) {
						dataAccess.saveLoginError(error);
					}
				}

				if (moduleUpdate) {
					//
					// Eat the error, clean up and allow pending module actions to resume.
					//
					dataAccess.finishModuleUpdateAction();
					//
					// Resume pending module update actions on an ignorable forbidden error.
					//
					if (error.isIgnorableForbiddenError()) {
						// Queued module actions restart here only for ignorable forbidden errors;
						// other errors end the current action without starting the next.
						dataAccess.handlePendingModuleUpdateAction(MainActivity.this);
					}
				}
			}

			@Override
			public void onRequestProgress(final String message) {
				// Progress may be reported off the UI thread, so the dialog text is updated
				// through runOnUiThread. The message is also kept in downloadMessage for onResume
				// and onSaveInstanceState to reuse.
				Runnable r = new Runnable() {

					@Override
					public void run() {
						if (pd != null) {
							pd.setMessage(message);
						}
					}
				};

				downloadMessage = message;
				runOnUiThread(r);
			}

			@Override
			public void onRequestSuccess(Object obj) {
				downloadInProgress = false;
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				setProgressBarIndeterminateVisibility(false);
				// A success always restarts the activity so the new settings load; if the app is
				// hidden, the restart is deferred through needMainActivityRestart.
				if (AppVisibilityMonitor.getInstance().isAppVisible()) {
					restartMainActivity();
				} else {
					Log.debug("App not visible - pending main activity restart");
					needMainActivityRestart = true;
				}

				if (moduleUpdate) {
					dataAccess.finishModuleUpdateAction();
				}
			}
		};
	}

	/**
	 * @return boolean value indicating if device storage encryption is active.
	 */
	private boolean isEncrypted(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(DEVICE_POLICY_SERVICE);
		// Returns true only for ENCRYPTION_STATUS_ACTIVE; every other status, including
		// active-per-user states, gives false.
		int encryptionStatus = dpm.getStorageEncryptionStatus();
		Log.debug("Encryption status: {}", encryptionStatus);
		return (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
	}

	private void launchWebPortalAccess() {
		Analytics.INSTANCE.webPortal();
		ExtAppsManager.launchBrowser(this, getString(R.string.web_portal_url));
	}

	private boolean needGpsPermissionsRequest() {
		// True only on API Q and later when GPS tracking is enabled, foreground location is
		// already granted, and the stored permission history is marked neither disabled nor
		// granted. Once either mark is saved by the request callbacks, this never asks again.
		boolean request = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (dataAccess.getGpsTrackingEnabled()) {
				if (permissionManager.allLocationPermissionsGranted(this)) {
					Set<String> permissionHistory = dataAccess.getPermissionHistory();
					if (!permissionManager.getGpsTrackingPermissionsDisabled(permissionHistory)) {
						if (!permissionManager.getGpsTrackingPermissionsGranted(permissionHistory)) {
							request = true;
							Log.debug("needGpsPermissionRequest(): Yes");
						} else {
							Log.debug("needGpsPermissionRequest(): GPS tracking permissions already granted");
						}
					} else {
						Log.debug("needGpsPermissionRequest(): GPS tracking permission requests disabled");
					}
				} else {
					Log.debug("needGpsPermissionRequest(): Location permissions not granted");
				}
			} else {
				Log.debug("needGpsPermissionRequest(): GPS tracking not enabled");
			}
		}
		return request;
	}

	private void processDeepLink(Intent intent) {
		// A new manager is built for each link. Each listener method maps a link type to the same
		// screens used by module taps; a home link needs no action because this is already the
		// main screen.
		DeepLinkManager deepLinkManager = new DeepLinkManager();
		deepLinkManager.processDeepLink(this, getString(R.string.deep_link_scheme), intent, dataAccess, new DeepLinkManager.Listener() {

					@Override
					public void onDispatchingLink() {
						showDispatching();
					}

					@Override
					public void onFormModuleNotFound(@Nullable String moduleName) {
						Utilities.showMessage(MainActivity.this, getString(R.string.form_not_found, moduleName));
					}

					@Override
					public void onFormStart(Module module, @Nullable HashMap<String, String> apiFieldValues) {
						showForm(module, apiFieldValues);
					}

					@Override
					public void onHomeLink() {
						//noop
					}

					@Override
					public void onInvalidLink() {
						Utilities.showMessage(MainActivity.this, getString(R.string.invalid_link));
					}

					@Override
					public void onMessagingLink() {
						showMessaging();
					}

					@Override
					public void onModuleNotFound(String linkText) {
						Utilities.showMessage(MainActivity.this, getString(R.string.module_not_exist, linkText));
					}

					@Override
					public void onMyTransfersLink() {
						showMyTransfers();
					}

					@Override
					public void onTimekeepingLink() {
						showTimekeeping(null);
					}
				}
		);
	}

	private boolean refresh(boolean checkCount, boolean moduleUpdate) {
		// Returning false lets onCreate process the deep link at once; on true the link is handled
		// after the post-download restart instead.
		if (!dataAccess.okToRefreshSettings(checkCount)) {
			return false;
		}

		// Deep links are held back and push processing is paused until restartMainActivity sets
		// ALLOW again.
		DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DELAY);
		pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();
		setProgressBarIndeterminateVisibility(true);
		pd = ProgressDialog.show(this, null, null);
		downloadInProgress = true;
		// The two security arguments are the passcode and root checks, each reduced to whether the
		// result equals 1.
		TransportManager.getInstance().getCabApiClient().loginAndSetup(
				null,
				null,
				null,
				null,
				SecurityManager.checkPasscodeEnabled(this) == 1,         // Passcode check failed?
				SecurityManager.checkDeviceRooted(this) == 1,           // Device rooted?
				true,
				"Login",
				getRequestListener(moduleUpdate));
		return true;
	}

	private void registerLoginErrorBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.broadcast.LOGIN_ERROR");
		LocalBroadcastManager.getInstance(this).registerReceiver(loginErrorBroadcastReceiver, filter);
	}

	private void registerLogoutBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.broadcast.LOGGED_OUT");
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, filter);
	}

	private void registerModuleUpdateBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_MODULE");
		LocalBroadcastManager.getInstance(this).registerReceiver(moduleUpdateBroadcastReceiver, filter);
	}

	private void registerPasswordExpirationBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY");
		LocalBroadcastManager.getInstance(this).registerReceiver(passwordExpirationBroadcastReceiver, filter);
	}

	/**
	 * Requests background location permission on Build.VERSION_CODES.Q and later.
	 */
	private void requestBackgroundTrackingPermission(boolean informationalMessage) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			permissionManager.requestPermissions(
					new String[]{
							Manifest.permission.ACCESS_BACKGROUND_LOCATION
					},
					dataAccess.getPermissionHistory(),
					new PermissionManager.Listener() {
						@Override
						public void onDenied(String permission, String deniedDontAskAgainPermission) {
							dataAccess.savePermissionHistory(permissionManager.setGpsTrackingPermissionsDisabled(dataAccess.getPermissionHistory()));
							gpsPermissionsRequestInProgress = false;
							finishGpsTrackingPermissions();
						}

						@Override
						public void onGranted(String permission, boolean forceRestart) {
							dataAccess.savePermissionHistory(permissionManager.setGpsTrackingPermissionsGranted(dataAccess.getPermissionHistory()));
							gpsPermissionsRequestInProgress = false;
							//
							// Restart tracking now that the permissions are granted.
							//
							LocationService locationService = MainApp.getInstance().getLocationService();
							if (locationService != null) {
								locationService.stopTracking();
								locationService.startTracking();
							}
						}

						@Override
						public void savePermissionHistory(Set<String> permissionHistory) {
							dataAccess.savePermissionHistory(permissionHistory);
						}
					},
					R.string.gps_tracking_module_permission_info,
					informationalMessage,
					false
			);
		}
	}

	/**
	 * Requests GPS tracking permissions if Build.VERSION_CODES.Q and later.
	 */
	private void requestGpsPermissions() {
		// First step of the GPS permission flow; the flag set here keeps onResume from re-entering
		// while the system dialog is up. On a grant, the background request follows, with the
		// informational message shown only when forceRestart is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			gpsPermissionsRequestInProgress = true;
			permissionManager.requestPermissions(
					new String[]{
							Manifest.permission.ACTIVITY_RECOGNITION
					},
					dataAccess.getPermissionHistory(),
					new PermissionManager.Listener() {
						@Override
						public void onDenied(String permission, String deniedDontAskAgainPermission) {
							dataAccess.savePermissionHistory(permissionManager.setGpsTrackingPermissionsDisabled(dataAccess.getPermissionHistory()));
							gpsPermissionsRequestInProgress = false;
							finishGpsTrackingPermissions();
						}

						@Override
						public void onGranted(String permission, boolean forceRestart) {
							requestBackgroundTrackingPermission(!forceRestart);
						}

						@Override
						public void savePermissionHistory(Set<String> permissionHistory) {
							dataAccess.savePermissionHistory(permissionHistory);
						}

					},
					R.string.gps_tracking_module_permission_info,
					false,
					false
			);
		} else {
			//
			// On a device where GPS permissions handling isn't needed - just continue with finish logic.
			//
			finishGpsTrackingPermissions();
		}
	}

	private void restartMainActivity() {
		// Relaunches with the current intent so any deep link in it survives. The restart extra
		// makes onCreate show the menu and process that link without another refresh.
		Log.debug("restartMainActivity(): intent={}", getIntent());
		DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
		Intent i = getIntent();
		finish();
		i.putExtra("restart", true);
		startActivity(i);
	}

	/**
	 * Applies only at the Elevated security level; the passcode check runs before the root check,
	 * and a true result makes onResume log the user out.
	 */
	private boolean securityViolation() {
		if (dataAccess.getHandsetSecurityLevel() == HandsetSecurityLevelType.Elevated) {
			if (SecurityManager.checkPasscodeEnabled(this) == 1) {
				Utilities.showMessage(this, getString(R.string.passcode_disabled));
				return true;
			} else if (SecurityManager.checkDeviceRooted(this) == 1) {
				Utilities.showMessage(this, getString(R.string.device_rooted));
				return true;
			}
		}

		return false;
	}

	private void showDisableSentrify() {
		// The entered text comes back to dialogOk with DIALOG_ID_DISABLE_SENTRIFY_PASSWORD.
		InputDialogFragment dialogFragment = InputDialogFragment.newInstance(DIALOG_ID_DISABLE_SENTRIFY_PASSWORD, R.string.enter_password);
		dialogFragment.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.InputDialogFragment");
	}

	private void showDispatching() {
		startActivity(new Intent(this, OrderActivity.class));
	}

	private void showForm(Module module, HashMap<String, String> apiFieldValues) {
		Intent intent = new Intent(this, FormActivity.class);
		intent.putExtra("module", module);
		//
		// If deep link includes Api fields - encrypt them to allow them to transfer via the intent as an extra.
		//
		if (apiFieldValues != null && apiFieldValues.size() > 0) {
			// The field map is serialized with the shared Gson instance and encrypted into one
			// string extra. If the result is empty, the extra is left out and the form still opens
			// without preset values.
			String encryptedApiFieldValues = EncryptDecryptUtils.encryptHashMap(
					apiFieldValues, EncryptDecryptFactory.create(), BaseModel.getGson());
			if (!TextUtils.isEmpty(encryptedApiFieldValues)) {
				intent.putExtra("api_field_values", encryptedApiFieldValues);
			} else {
				Log.error("showForm(): Encrypted API field values is empty");
			}
		}
		startActivity(intent);
	}

	private void showFormOptions(Module module) {
		Intent intent = new Intent(this, FormOptionsActivity.class);
		intent.putExtra("module", module);
		startActivity(intent);
	}

	private void showGooglePlayServicesRequiredToast() {
		Toast.makeText(
				this, getString(R.string.google_play_services_required, getString(R.string.app_name)),
				Toast.LENGTH_LONG).show();
	}

	private void showHelpOverlay() {
		// Finds the menu fragment by the same layout test and tags as showMenuFragment. The shown
		// flag is saved only when showInfoDialog reports success, so a failed attempt is retried
		// on the next resume.
		if (dataAccess.getLayout().equals("Grid")) {
			Fragment fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MenuGridFragment");
			if (fragment != null) {
				boolean success = ((MenuGridFragment) fragment).showInfoDialog();
				if (success) {
					dataAccess.setMainMenuHelpShown();
				}
			}
		} else {
			Fragment fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MenuListFragment");
			if (fragment != null) {
				boolean success = ((MenuListFragment) fragment).showInfoDialog();
				if (success) {
					dataAccess.setMainMenuHelpShown();
				}
			}
		}
	}

	private void showLocationHistory() {
		// Opens the history screen only when data exists; otherwise it shows a message.
		if (dataAccess.hasLocationHistory()) {
			Intent intent = new Intent(this, LocationHistoryActivity.class);
			startActivity(intent);
		} else {
			Utilities.showMessage(this, getString(R.string.no_location_history));
		}
	}

	private void showMessaging() {
		startActivity(new Intent(this, MessagingActivity.class));
	}

	private void showMyTransfers() {
		startActivity(new Intent(this, TransferActivity.class));
	}

	private void showSubmissionHistory() {
		Analytics.INSTANCE.SubmissionHistoryListView();
		Intent intent = new Intent(this, SubmissionHistoryActivity.class);
		startActivity(intent);
	}

	private void showTimekeeping(Module timekeepingModule) {
		// A null module means the caller had no module at hand, so it is looked up by the
		// TimeKeeping type.
		if (timekeepingModule == null) {
			//
			// This will happen only if timekeeping deep link detected.
			//
			timekeepingModule = dataAccess.getModule(ModuleType.TimeKeeping);
		}
		Intent intent = new Intent(this, TimekeepingActivity.class);
		intent.putExtra("module", timekeepingModule);
		startActivity(intent);
	}

	private void startLogout() {
		// The order matters: the push dialog is dismissed, login errors stop being handled so the
		// logout is not re-entered, and LOGGED_OUT is listened for before the logout screen
		// appears.
		Log.debug("startLogout(): Enter");
		closeDialogFragments();
		unRegisterLoginErrorBroadcastReceiver();
		registerLogoutBroadcastReceiver();
		displayLogoutFragment();

		// The isLoggingOut check starts the data-side logout only once when onResume calls this
		// again; the logout job is started on every call.
		if (!dataAccess.isLoggingOut()) {
			DataAccess.getInstance().setLoggingOut(true);
			dataAccess.startLogout();
		}

		LogoutJob.startJob();
	}

	private void unRegisterLoginErrorBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginErrorBroadcastReceiver);
	}

	private void unRegisterLogoutBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
	}

	private void unRegisterModuleUpdateBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(moduleUpdateBroadcastReceiver);
	}

	private void unRegisterPasswordExpirationBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordExpirationBroadcastReceiver);
	}

	/**
	 * Same progress and deep-link setup as refresh, but it downloads only the module named in the
	 * action and always reports as a module update.
	 */
	private void updateModule(ModuleUpdateAction moduleUpdateAction) {
		DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DELAY);
		pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();
		setProgressBarIndeterminateVisibility(true);
		pd = ProgressDialog.show(this, null, null);
		downloadInProgress = true;
		TransportManager.getInstance().getCabApiClient().getModuleAndData(
				moduleUpdateAction.getCompanyModuleId(),
				moduleUpdateAction.getType(),
				"Module",
				getRequestListener(true));
	}

	@Override
	public void dialogCancel(int dialogId) {
		//void noop
	}

	/**
	 * Called when an {@link AlertDialogFragment} instance is dismissed.  Dismissal of dialog ID 600
	 * continues the resume processing.
	 */
	@Override
	public void dialogDismissed(int dialogId, long objectId1, long objectId2) {
		// Only dialog ID 600 continues the resume; other IDs, such as DIALOG_ID_SECURITY_ERRORS,
		// do nothing here.
		if (dialogId == 600) {
			//
			// Just continue with finish logic.
			//
			finishOnResume();
		}
	}

	@Override
	public void dialogNegative(int dialogId, Object data) {
		// Negative answers all go to permissionManager.
		permissionManager.dialogNegative(dialogId, data);
	}

	@Override
	public void dialogOk(int dialogId, String text) {
		// A wrong entry for either dialog closes silently with no message.
		if (dialogId == DIALOG_ID_URL_SWITCHER_PASSWORD) {

			if (text.equals(URL_SWITCHER_PASSWORD)) {
				DialogFragment dialog = new DialogURL();
				dialog.show(fragmentManager, DIALOG_URL_TAG);
			}

		} else if (dialogId == DIALOG_ID_DISABLE_SENTRIFY_PASSWORD) {

			if (text.equals(DISABLE_SENTRIFY_PASSWORD)) {

				SonimSentrifyManager.unregister("com.sollaren.federal");
				Resources res = getResources();
				Utilities.showMessage(this, res.getString(R.string.sentrify_disabled));

			}

		}
	}

	@Override
	public void dialogPositive(int dialogId, Object data) {
		// Dialog ID 502 records that the background tracking disclosure was shown and then moves
		// on to the device time step; every other ID goes to permissionManager.
		if (dialogId == 502) {
			dataAccess.setBackgroundTrackingDisclosureShown();
			finishGpsTrackingPermissions();
		} else {
			permissionManager.dialogPositive(dialogId, data);
		}
	}

	@Override
	public void displayAbout() {
		new AboutDialogFragment().show(fragmentManager, "aboutFragment.EULA_DIALOG_FRAGMENT_TAG");
	}

	public void displayLogoutFragment() {
		// The logout fragment is added only when missing, so repeated startLogout calls do not
		// replace it.
		Fragment fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LogoutFragment");
		if (fragment == null) {
			fragment = LogoutFragment.newInstance();
			FragmentTransaction trans = fragmentManager.beginTransaction();
			trans.replace(R.id.activity_main_container, fragment, "com.sollaren.customappbuilder.ui.fragment.LogoutFragment");
			trans.commit();
		}
	}

	public void displayNoModuleLandingFragment() {
		Fragment fragment = new NoModuleLandingFragment();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.replace(R.id.activity_main_container, fragment, "com.sollaren.customappbuilder.ui.fragment.NoModuleLandingFragment");
		// commit throws IllegalStateException after the state has been saved; the retry builds a
		// new transaction for the same fragment and commits it allowing state loss.
		try {
			trans.commit();
		} catch (IllegalStateException e) {
			trans = fragmentManager.beginTransaction();
			trans.replace(R.id.activity_main_container, fragment, "com.sollaren.customappbuilder.ui.fragment.NoModuleLandingFragment");
			trans.commitAllowingStateLoss();
		}
	}

	public void displayResetPasswordFragment() {
		Fragment fragment = ResetPasswordFragment.newInstance();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.replace(R.id.activity_main_container, fragment, "com.sollaren.customappbuilder.ui.fragment.ResetPasswordFragment");
		// Placed on the back stack so back, cancel and complete all pop to the screen beneath.
		trans.addToBackStack(null);
		trans.commit();
	}

	@Override
	public void logout() {
		startLogout();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the Play Services request, both outcomes show a toast, finish the activity and end
		// the process after two seconds; only the toast text differs.
		switch (requestCode) {
			case DIALOG_ID_PLAY_SERVICES_ISSUE:

				if (checkPlayServices(false)) {
					Log.debug("Google Play Services updated successfully");
					Toast.makeText(
							this,
							getString(R.string.google_play_services_updated,
									getString(R.string.app_name)),
							Toast.LENGTH_LONG).show();
				} else {
					Log.error("Google Play Services update or enable failed");
					showGooglePlayServicesRequiredToast();
				}

				finish();
				delayedExit();
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		Fragment resetPasswordFragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ResetPasswordFragment");
		Fragment changePasswordFragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment");
		// Back pops only from the reset or change password screens; elsewhere the task moves to
		// the background and the activity is not finished.
		if (resetPasswordFragment != null || changePasswordFragment != null) {
			fragmentManager.popBackStack();
		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * Called the user cancels changing password via the fragment.
	 */
	@Override
	public void onChangePasswordCancelled() {
		safePopBackstack();
	}

	/**
	 * Called when user finishes the change password process using our change password fragment.
	 */
	@Override
	public void onChangePasswordComplete(String newPassword) {
		//
		// Recover the stack from the change password fragment.
		//
		safePopBackstack();
		//
		// Grab a reference to the login fragment.
		//
		LoginFragment loginFragment = (LoginFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment");
		// When no login fragment is attached, the new password is not used for a login.
		if (loginFragment != null) {
			//
			// Make a call back into the login fragment such that we can initiate the standard
			// login for this user with their new password.
			//
			loginFragment.login(false, newPassword);
		}
	}

	@Override
	public void onChangePasswordRequest() {
		// A null session ID is passed here, while the options menu passes the current session ID.
		showChangePasswordFragment(null);
	}

	/**
	 * Called the user goes back from the fragment.
	 */
	@Override
	public void onClosePasswordExpired() {
		safePopBackstack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		Log.debug("onCreate(): intent={}", getIntent());
		//
		// Create permissionManager before any fragment is shown.
		//
		permissionManager = new PermissionManager(this, null);

		dataAccess = DataAccess.getInstance();
		res = getResources();

		setSupportProgressBarIndeterminateVisibility(false);
		setContentView(R.layout.activity_main);

		// Push processing stays off from creation until finishOnResume turns it back on.
		pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();

		// Theme and title branding come from the user database, so they are skipped until it is
		// open.
		if (dataAccess.isUserDatabaseOpen()) {
			Utilities.setTheme(this);
		}

		if (dataAccess.isUserDatabaseOpen()) {
			Utilities.setTitleBitmap(this, dataAccess.getCompanyName(), dataAccess.getCompanyLogo());
		}

		Intent intent = getIntent();
		// The extra is removed after it is read so that a later recreation with the same intent is
		// not treated as a restart.
		boolean cabRestart = intent.getBooleanExtra("restart", false);
		intent.removeExtra("restart");

		// A restart follows a finished download or login, so the menu is shown and the deep link
		// handled without another refresh.
		if (cabRestart) {
			showMenuFragment(true);
			processDeepLink(intent);
		} else if (savedInstanceState == null) {
			// On a fresh start, a logged-in user with an open database gets the menu and a
			// settings refresh; otherwise the login screen, root check and encryption log run.
			if (dataAccess.isLoggedIn() && dataAccess.isUserDatabaseOpen()) {
				showMenuFragment(false);
				MainApp.initAnalyticsWithCustomKeys();
				boolean refreshing = refresh(false, false);
				if (!refreshing) {
					processDeepLink(intent);
				}
			} else {
				showLoginFragment();
				checkDeviceRooted();
				isEncrypted(this);
			}
		} else {
			// After recreation, only the progress dialog is rebuilt from the saved download state.
			downloadInProgress = savedInstanceState.getBoolean(DOWNLOAD_IN_PROGRESS, false);
			downloadMessage = savedInstanceState.getString(DOWNLOAD_MESSAGE);
			if (downloadInProgress) {
				pd = ProgressDialog.show(this, null, downloadMessage);
			}
		}
	}

	@Override
	public void onEulaAccepted(int version) {
		// Forwards the accepted version to the login fragment when it is attached; otherwise it
		// has no effect.
		LoginFragment fragment = (LoginFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment");
		if (fragment != null) {
			fragment.setEulaAccepted(version);
		}
	}

	@Override
	public void onEulaRejected() {
		LoginFragment fragment = (LoginFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment");
		if (fragment != null) {
			fragment.eulaRejected();
		}
	}

	@Override
	public void onLanguagePackSelected(final LanguageItem languageItem) {
		// The message and flag are set before the call so onResume and onSaveInstanceState can
		// re-create the dialog while the download runs.
		downloadMessage = res.getString(R.string.downloading_language_packs);
		downloadInProgress = true;
		pd = ProgressDialog.show(this, null, downloadMessage);
		// The transport wake lock is held for the download and released in both callbacks.
		WakeLocks.acquireTransportThreadWakeLock(getApplicationContext());
		TransportManager.getInstance().getCabApiClient().getLanguagePacks(
				languageItem.getCulture(),
				dataAccess.getModules(false),
				"AllLangPackDownload",
				new RequestListener() {

					@Override
					public void onRequestError(TransportError error) {
						if (pd != null) {
							pd.dismiss();
							pd = null;
						}

						downloadInProgress = false;
						Utilities.showMessage(MainActivity.this, error.toString());
						if (error.isUnauthroizedOrForbiddenOrGone()) {
							dataAccess.saveLoginError(error);
						}
						WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
					}

					@Override
					public void onRequestProgress(final String message) {
						Runnable r = new Runnable() {

							@Override
							public void run() {
								if (pd != null) {
									pd.setMessage(message);
								}
							}
						};

						downloadMessage = message;
						runOnUiThread(r);
					}

					@Override
					public void onRequestSuccess(Object obj) {

						if (pd != null) {
							pd.dismiss();
							pd = null;
						}

						downloadInProgress = false;
						// The chosen culture is saved and applied as the locale before the
						// restart, so the relaunched activity comes up in the new language.
						dataAccess.saveSelectedCulture(languageItem.getCulture());
						LocaleManager.setLocale(MainActivity.this, languageItem.getCulture());
						if (AppVisibilityMonitor.getInstance().isAppVisible()) {
							restartMainActivity();
						} else {
							Log.debug("App not visible - pending main activity restart");
							needMainActivityRestart = true;
						}

						Utilities.showMessage(MainActivity.this, getResources().getString(R.string.language_packs_downloaded));

						WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
					}
				},
				false);
	}

	@Override
	public void onLoginComplete() {
		// The data layer finishes the login first; the restart then loads the menu through the
		// restart path of onCreate.
		DataAccess.getInstance().finishLogin(this);
		if (AppVisibilityMonitor.getInstance().isAppVisible()) {
			restartMainActivity();
		} else {
			Log.debug("App not visible - pending main activity restart");
			needMainActivityRestart = true;
		}
	}

	@Override
	public void onModuleClicked(Module module) {
		// Module types not listed in this switch do nothing when tapped.
		switch (module.getType()) {

			case TimeKeeping:
				showTimekeeping(module);
				break;

			case Form:
				showFormOptions(module);
				break;

			case Messaging:
				showMessaging();
				break;

			case Dispatching:
				showDispatching();
				break;

			case FormRouting:
				showMyTransfers();
				break;

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.debug("onNewIntent(): intent={}", intent);
		// Stores the new intent so that later getIntent calls, used by restart and onPause
		// clearing, see this link.
		setIntent(intent);

		// When another activity is in front, it is finished so the screen opened by the link is
		// not hidden behind it.
		if (!AppVisibilityMonitor.getInstance().isActivityVisible(MainActivity.class)) {
			Activity topActivity = AppVisibilityMonitor.getInstance().getVisibleActivity();
			if (topActivity !=  null) {
				Log.debug("onNewIntent(): Finishing activity={}", topActivity);
				topActivity.finish();
			}
		}

		processDeepLink(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.main_menu_refresh:
				refresh(true, false);
				return true;
			case R.id.main_menu_select_language:
				displayLanguagePacksDialog();
				return true;
			case R.id.main_menu_submission_history:
				showSubmissionHistory();
				return true;
			case R.id.main_menu_location_history:
				showLocationHistory();
				return true;
			case R.id.main_menu_about:
				displayAbout();
				return true;
			case R.id.main_menu_change_password:
				// Passes the current session ID, unlike the change request coming from the login
				// flow.
				showChangePasswordFragment(String.valueOf(dataAccess.getSessionId()));
				return true;
			case R.id.main_menu_logout:
				Log.warn("User is manually logging out");
				startLogout();
				return true;
			case R.id.main_menu_disable_sentrify:
				showDisableSentrify();
				return true;
			case R.id.main_menu_web_portal:
				launchWebPortalAccess();
				return true;
			case R.id.main_menu_force_ping_rate:
				forcePingRate();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when a password expired response comes from a transport request.
	 */
	@Override
	public void onPasswordExpired(String username, String password) {
		// Shows the expired screen on the back stack with the credentials that failed.
		showsPasswordExpiredFragment(username, password);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.debug("onPause(): intent={}", getIntent());
		// The dialog is dismissed because it is bound to this window; onResume rebuilds it when
		// downloadInProgress is still true.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}

		// All four receivers are unregistered, so no broadcast reaches this activity while it is
		// paused.
		unRegisterLoginErrorBroadcastReceiver();
		unRegisterModuleUpdateBroadcastReceiver();
		if (BuildConfigUtils.isSecure()) {
			unRegisterPasswordExpirationBroadcastReceiver();
		}
		unRegisterLogoutBroadcastReceiver();

		//
		// Drop any deep link when not logged in so it isn't processed later.
		//
		if (!dataAccess.isLoggedIn()) {
			Log.debug("onPause(): Not logged in, clearing deep link from intent");
			DeepLinkManager.clearDeepLink(getIntent());
		}
	}

	/**
	 * Supports {@link PermissionManager}.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.debug("onRequestPermissionsResult(): Calling fragment onRequestPermissionResult(), if any");
		// super runs first so fragment requests receive their results before permissionManager
		// handles its own request codes.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.debug("onRequestPermissionsResult(): Calling permissionManager.onRequestPermissionResult()");
		permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.debug("onRequestPermissionsResult(): permissionHistory={}", dataAccess.getPermissionHistory());
	}

	@Override
	public void onResetPasswordCancelled() {
		safePopBackstack();
	}

	@Override
	public void onResetPasswordComplete() {
		safePopBackstack();
	}

	@Override
	public void onResetPasswordRequest() {
		displayResetPasswordFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.debug("onResume(): intent={}", getIntent());

		// When Play Services is unavailable, no receivers are registered and none of the checks
		// below run.
		if (checkPlayServices(true)) {
			registerLoginErrorBroadcastReceiver();
			registerModuleUpdateBroadcastReceiver();

			if (BuildConfigUtils.isSecure()) {
				registerPasswordExpirationBroadcastReceiver();
			}

			// A stored login error wins over every other check and turns into a logout with its
			// text shown.
			TransportError error = dataAccess.getLoginError();
			if (error != null) {
				Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
				startLogout();
			} else if (needMainActivityRestart) {
				Log.debug("Main activity restart flag set");
				needMainActivityRestart = false;
				restartMainActivity();
			} else if (!dataAccess.isLoggedIn()) {
				showLoginFragment();
			} else if (dataAccess.isLoggingOut()) {
				startLogout();
			} else if (securityViolation()) {
				startLogout();
			} else if (downloadInProgress) {
				if (pd == null) {
					pd = ProgressDialog.show(this, null, downloadMessage);
				}
			} else {
				//
				// Order of logic here is super important - be careful when changing it again.
				//
				if (!gpsPermissionsRequestInProgress) {
					// Each branch either starts an asynchronous step that later calls
					// finishGpsTrackingPermissions or finishOnResume, or continues directly, so
					// only one path finishes the resume.
					if (needGpsPermissionsRequest()) {
						//
						// Asynchronously request permissions.
						//
						requestGpsPermissions();
					} else if (!dataAccess.getBackgroundTrackingDisclosureShown() && permissionManager.allBackgroundTrackingPermissionsGranted(this)) {
						// The disclosure appears once background permissions are granted and it
						// has not been recorded; its positive answer returns through
						// dialogPositive with ID 502.
						permissionManager.showBackgroundTrackingDisclosureDialog();
					} else if (!checkDeviceTime()) {
						finishOnResume();
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the download state; onCreate uses it to show the progress dialog again after
		// recreation.
		outState.putBoolean(DOWNLOAD_IN_PROGRESS, downloadInProgress);
		outState.putString(DOWNLOAD_MESSAGE, downloadMessage);
	}

	@Override
	public void onShowDebugInfo() {
		DebugDialogFragment debugDialog = DebugDialogFragment.newInstance(LogFileLayout.getHeader(this));
		debugDialog.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment");
	}

	@Override
	public void onVersionLongPress() {

		// The URL switch dialog is offered only when more than one server domain is configured.
		if (dataAccess.hasMultipleCabApiDomains(this)) {
			InputDialogFragment dialogFragment = InputDialogFragment.newInstance(DIALOG_ID_URL_SWITCHER_PASSWORD, R.string.enter_password);
			dialogFragment.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.InputDialogFragment");
		}

	}

	public void showChangePasswordFragment(String sid) {
		Fragment fragment = ChangePasswordFragment.newInstance(sid);
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.replace(R.id.activity_main_container, fragment, "com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment");
		// On the back stack so cancel or completion pops back to the calling screen.
		trans.addToBackStack(null);
		trans.commit();
	}

	public void showLoginFragment() {
		// While the login screen is up, deep links are held back and push processing is paused.
		DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DELAY);
		pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();

		Fragment fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment");
		// No-op when a login fragment is already attached; otherwise it commits with the same
		// state-loss fallback as the landing fragment.
		if (fragment == null) {
			fragment = new LoginFragment();
			FragmentTransaction trans = fragmentManager.beginTransaction();
			trans.replace(R.id.activity_main_container, fragment, "com.sollaren.customappbuilder.ui.fragment.LoginFragment");
			try {
				trans.commit();
			} catch (IllegalStateException e) {
				trans = fragmentManager.beginTransaction();
				trans.replace(R.id.activity_main_container, fragment, "com.sollaren.customappbuilder.ui.fragment.LoginFragment");
				trans.commitAllowingStateLoss();
			}

		}
	}

	public void showMenuFragment(boolean processPendingDeepLinks) {
		// Zero modules show the landing fragment. The layout string must equal "Grid" exactly to
		// get the grid; any other value gives the list.
		if (dataAccess.getModuleCount() > 0) {
			boolean showGridView;
			Fragment fragment;
			showGridView = dataAccess.getLayout().equals("Grid");

			if (showGridView) {
				fragment = new MenuGridFragment();
			} else {
				fragment = new MenuListFragment();
			}

			FragmentTransaction trans = fragmentManager.beginTransaction();
			// The tag matches the fragment class so showHelpOverlay can find it later.
			trans.replace(R.id.activity_main_container, fragment, showGridView
					? "com.sollaren.customappbuilder.ui.fragment.MenuGridFragment"
					: "com.sollaren.customappbuilder.ui.fragment.MenuListFragment");
			trans.commit();
		} else {
			displayNoModuleLandingFragment();
		}
	}

	public void showsPasswordExpiredFragment(String username, String password) {
		Fragment fragment = PasswordExpiredFragment.newInstance(username, password);
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.replace(R.id.activity_main_container, fragment, "com.sollaren.customappbuilder.ui.fragment.PasswordExpiredFragment");
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Displays the password expiration prompt when it should be shown and records the number of
	 * days for which it was shown.
	 *
	 * @param checkVisibility Indicates if the prompt should only be shown while the app and this
	 *                        activity are visible.
	 */
	public void tryShowPasswordExpirationDialogFragment(boolean checkVisibility) {
		if (checkVisibility) {
			final AppVisibilityMonitor monitor = AppVisibilityMonitor.getInstance();
			if (!(monitor.isAppVisible() && monitor.isActivityVisible(MainActivity.class))) {
				Log.debug("tryShowPasswordExpirationDialogFragment(): Not visible - wont show notification");
				return;
			}
		}

		IDataAccess dataAccess = DataAccess.getInstance();
		// The day count is read before the check so it is logged on both branches, and it is the
		// value recorded once the prompt is shown.
		int days = dataAccess.getPasswordExpirationDays();
		if (dataAccess.shouldShowPasswordExpirationNotification()) {
			Log.debug("tryShowPasswordExpirationDialogFragment(): Show notification, days={}", days);
			PasswordExpirationDialogFragment fragment = PasswordExpirationDialogFragment.newInstance(days);
			fragment.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment");
			dataAccess.setPasswordExpirationDaysShown(days);
		} else {
			Log.debug("tryShowPasswordExpirationDialogFragment(): Wont show notification, days={}", days);
		}
	}
}
