/*
 * Shows a full-screen about dialog with the app version, Android release and API level, device
 * model, an external-library text with clickable links, and buttons for terms, privacy policy and
 * debug info. The terms button downloads the EULA through the shared transport client behind a
 * progress dialog, then opens it in EulaDialogFragment. Errors are shown as a message. onAttach
 * must run before the view is built, because it stores the host activity and its
 * MainActivityInterface cast, and onCreateView and the callbacks read both. Deep links are
 * disabled from onCreate until onDestroy.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.customappbuilder.utilities.ExtAppsManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.Locale;

/**
 * ABOUT DIALOG
 * <p>
 * 1. Show dialog fragment version of about activity view
 * 2. Show application version
 */
public class AboutDialogFragment extends BaseDialogFragment {
    private TextView buttonDoNotSellMyInfo;
    private TextView buttonPrivacy;
    private TextView buttonTerms;
    /**
     * Host activity captured in onAttach; onCreateView and the download error callback read it,
     * and it is never cleared.
     */
    private Activity activity;
    /**
     * Host activity cast in onAttach; the debug-log button calls onShowDebugInfo on it.
     */
    private MainActivityInterface fragmentInterface;

    /**
     * The listener dismisses the progress dialog on both error and success, so every outcome of
     * the request clears the spinner.
     */
    private void displayEula() {
        final ProgressDialog pd = ProgressDialog.show(getActivity(), null,
                getResources().getString(R.string.progress_eula_download));

        TransportManager.getInstance().getCabApiClient().getEula("EulaDownload", new RequestListener() {
            @Override
            public void onRequestProgress(String progress) {
            }

            @Override
            public void onRequestError(TransportError error) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                // Uses the stored activity rather than getActivity(), which returns null once the
                // fragment is detached.
                Utilities.showMessage(activity, error.toString());

                // Access was revoked: close the dialog, if it is still attached, and record the
                // login error.
                if (error.isUnauthroizedOrForbiddenOrGone()) {
                    if (isAdded()) {
                        AboutDialogFragment.this.dismissAllowingStateLoss();
                    }
                    // Runs whether or not the dialog was still attached, so the error is saved
                    // even after the user has left the dialog.
                    DataAccess.getInstance().saveLoginError(error);
                }
            }

            @Override
            public void onRequestSuccess(Object element) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                // The success payload is cast to Eula. Any other response type would throw
                // ClassCastException here. The terms are shown only while this dialog is attached
                // and its state not saved; otherwise they are shown when asked for again.
                if (isAdded() && !isStateSaved()) {
                    EulaDialogFragment.newInstance((Eula) element, true).show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment");
                }
            }
        });
    }

    private void displayPrivacy() {
        PrivacyDialogFragment privacyDialogFragment = new PrivacyDialogFragment();
        privacyDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.PrivacyDialogFragment");
    }

    private void launchDoNotSellMyInfo() {
        // requireActivity throws IllegalStateException if the fragment is detached; the click
        // handlers only exist while its view does.
        ExtAppsManager.launchBrowser(this.requireActivity(), getString(R.string.do_not_sell_url));
    }

    private void launchPrivacy() {
        // The privacy button opens the policy URL in a browser rather than an in-app dialog.
        ExtAppsManager.launchBrowser(this.requireActivity(), getString(R.string.privacy_policy));
    }

    private void launchTerms() {
        // Terms always go through a fresh EULA download; the text is not cached here.
        displayEula();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceBundle) {
        super.onActivityCreated(savedInstanceBundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The host must implement MainActivityInterface, otherwise this cast throws
        // ClassCastException and the dialog cannot attach.
        this.fragmentInterface = (MainActivityInterface) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must stay paired with the ALLOW in onDestroy; moving either call leaves deep links stuck
        // in one state.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // attachToRoot is false because the DialogFragment places the returned view in its dialog
        // itself.
        final View v = inflater.inflate(R.layout.about_fragment, container, false);

        // Remove the dialog's title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        buttonTerms = v.findViewById(R.id.about_terms);
        if (buttonTerms != null) {
            // Each button is null-checked, so a layout without it still builds; only its listener
            // is skipped.
            buttonTerms.setOnClickListener(v1 -> launchTerms());
        }

        buttonDoNotSellMyInfo = v.findViewById(R.id.do_not_sell_my_info);
        if (buttonDoNotSellMyInfo != null) {
            buttonDoNotSellMyInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDoNotSellMyInfo();
                }
            });
        }

        // Never show do not sell my info.
        buttonDoNotSellMyInfo = v.findViewById(R.id.do_not_sell_my_info);
        // This second lookup is not null-checked, so the layout must contain do_not_sell_my_info
        // or this line throws NullPointerException.
        buttonDoNotSellMyInfo.setVisibility(View.GONE);

        buttonPrivacy = v.findViewById(R.id.about_privacy);
        if (buttonPrivacy != null) {
            buttonPrivacy.setOnClickListener(v1 -> launchPrivacy());
        }

        final Button debugLog = v.findViewById(R.id.about_fragment_debug_log);
        if (debugLog != null) {
            debugLog.setOnClickListener(v1 -> fragmentInterface.onShowDebugInfo());
        }

        TextView AppVersion = v.findViewById(R.id.AppVersion);
        // NameNotFoundException only occurs if the app's own package is not found; the version
        // text then keeps its layout default.
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
            String version = info.versionName;
            // The version_number string is joined to versionName with nothing between them, so any
            // separating space must be part of that resource.
            AppVersion.setText(getResources().getString(R.string.version_number) + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView libTextView = v.findViewById(R.id.ExternalLibrary);
        libTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView androidVersion = v.findViewById(R.id.AndroidVersion);
        // Locale.US keeps the digits ASCII; on release 13 with SDK 33 this gives the label, then
        // "13 (33)".
        androidVersion.setText(String.format(Locale.US, "%s %s (%d)",
                activity.getString(R.string.android_version),
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT));

        TextView deviceModel = v.findViewById(R.id.DeviceModel);
        // The model is appended directly after the label, with no separator added here.
        deviceModel.setText(activity.getString(R.string.device_model) + Build.MODEL);

        if (BuildConfigUtils.isEncoreBased()) {
            // Without isEncoreBased the root keeps the background from the layout.
            v.setBackgroundDrawable(Utilities.getGradientBackgroundDrawable(getActivity()));
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }

    @Override
    public void onStart() {
        super.onStart();

        //noinspection ConstantConditions
        Dialog d = getDialog();
        if (d != null) {
            // The dialog window fills the screen; d is null when the fragment is not shown as a
            // dialog, so the check keeps onStart from throwing.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
