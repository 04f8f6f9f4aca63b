/*
 * Makes the package manager answer with a signature: when package info is asked for with
 * GET_SIGNATURES and the base shadow gave none, one fixed signature is filled in. Both
 * getPackageInfo overloads, the one with int flags and the one with a PackageInfoFlags object,
 * pass their result through signed.
 */
package com.sollaren.customappbuilder.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.nio.charset.StandardCharsets;

/**
 * An app installed on a device is signed: its package answers with a signature (this host's own,
 * a test key's, which is not the release key).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedPackageManager extends ShadowApplicationPackageManager {

    /**
     * Built from the bytes of a fixed text, so every package that lacks signatures gets this same
     * one.
     */
    private static final Signature HOST_SIGNATURE = new Signature("host test key".getBytes(StandardCharsets.UTF_8));

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return signed(super.getPackageInfo(packageName, flags), flags);
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, Object flags) throws PackageManager.NameNotFoundException {
        // The object overload unwraps PackageInfoFlags to its long value so both overloads test
        // the same bit.
        return signed(super.getPackageInfo(packageName, flags), ((PackageManager.PackageInfoFlags) flags).getValue());
    }

    private static PackageInfo signed(PackageInfo info, long flags) {
        // Signatures already present are kept, and without the GET_SIGNATURES bit the info comes
        // back unchanged.
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[] {HOST_SIGNATURE};
        }
        return info;
    }
}
