package com.sollaren.customappbuilder.host;

import android.os.Build;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The host's part: Robolectric plays a phone. Before Android creates the application from the
 * manifest, the build fingerprint is a device's (not Robolectric's) and the device has its keystore.
 * The device's other answers are shadows named in robolectric.properties.
 */
public class DeviceRunner extends RobolectricTestRunner {

    public static final String FINGERPRINT = "generic/phone/phone:15/AP3A/1:user/release-keys";

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(Build.class), "FINGERPRINT", FINGERPRINT);
        sandbox.bootstrappedClass(AndroidKeyStoreProvider.class).getMethod("install").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
