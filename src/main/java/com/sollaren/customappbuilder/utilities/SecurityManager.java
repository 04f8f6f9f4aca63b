/*
 * Runs independent device and app integrity checks, each returning PASSED (0) or FAILED (1)
 * instead of a boolean. The checks read the installer package, signing certificates, debuggable
 * flag, keyguard state and build properties, and use RootBeer for root detection. Only the root
 * check keeps state: its scan result is cached in static fields, and a test mode from TestManager
 * can override it.
 */
package com.sollaren.customappbuilder.utilities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.scottyab.rootbeer.RootBeer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityManager {
    /**
     * Codes follow exit-status style, with 0 for a passed check and 1 for a failed one.
     */
    public static final int FAILED = 1;
    public static final int PASSED = 0;

    /**
     * Base64 text of a SHA digest of the expected signing certificate, compared against the text
     * that checkAppSignature builds.
     */
    private static final String APP_SIGNATURE = "Ez/yhBPRBHni0SkfAUJ4XFZXibU=";

    private static final String PLAY_STORE_APP_ID = "com.android.vending";

    private static final Logger Log = LoggerFactory.getLogger(SecurityManager.class);
    /**
     * Cached root scan result, only meaningful once hasCheckedDeviceRooted is true.
     */
    private static boolean isRooted = false;
    /**
     * Public and writable, so setting it back to false makes the next checkDeviceRooted call run
     * the scan again.
     */
    public static boolean hasCheckedDeviceRooted = false;

    private SecurityManager() {

    }

    /**
     * Passes only when the installer package name starts with the Play Store package id; a null
     * installer name fails.
     */
    public static int checkAppInstaller(Context context) {
        int installerStatusExitCode = FAILED;

        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        if (installerPackageName != null) {
            if (installerPackageName.startsWith(PLAY_STORE_APP_ID)) {
                installerStatusExitCode = PASSED;
            }
        }

        return installerStatusExitCode;
    }

    public static int checkAppSignature(Context context) {
        int signatureStatusExitCode = FAILED;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);

            // Passes as soon as any one certificate matches. Line breaks are removed from the
            // Base64 text because Base64.DEFAULT inserts them.
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());

                String digest = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT).replace("\n", "");

                if (APP_SIGNATURE.equals(digest)) {
                    // Signature matches
                    signatureStatusExitCode = PASSED;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // A missing package or a missing digest algorithm is logged, and the check reports
            // FAILED.
            Log.error("checkAppSignature(): ", e);
        }

        return signatureStatusExitCode;
    }

    public static int checkDebuggable(Context context) {
        int debuggableStatusExitCode = FAILED;

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Passes only when the application's flags do not include FLAG_DEBUGGABLE.
        if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            debuggableStatusExitCode = PASSED;
        }

        return debuggableStatusExitCode;
    }

    /**
     * The RootBeer scan runs at most once while hasCheckedDeviceRooted stays true. A test mode of
     * -1 keeps the scan result, 1 forces FAILED, and any other value forces PASSED. The override
     * is written into the cached result, so it remains after the mode returns to -1.
     */
    public static int checkDeviceRooted(Context context) {
        if (!hasCheckedDeviceRooted) {
            isRooted = new RootBeer(context.getApplicationContext()).isRooted();
            hasCheckedDeviceRooted = true;
        }

        int rootTestMode = TestManager.INSTANCE.getRootTestMode();
        if (rootTestMode != -1) {
            isRooted = rootTestMode == 1;
        }

        if (isRooted) {
            return FAILED;
        } else {
            return PASSED;
        }
    }

    public static int checkEmulator() {
        int emulatedExitCode = PASSED;

        // A single match on the fingerprint, model, manufacturer, brand together with device, or
        // product marks the device as emulated.
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)) {
            emulatedExitCode = FAILED;
        }

        return emulatedExitCode;
    }

    public static int checkPasscodeEnabled(Context context) {
        int passcodeEnabledStatus = FAILED;

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Passes when the keyguard reports a secure lock, such as a PIN, pattern or password.
        if (keyguardManager.isDeviceSecure()) {
            passcodeEnabledStatus = PASSED;
        }

        return passcodeEnabledStatus;
    }
}
