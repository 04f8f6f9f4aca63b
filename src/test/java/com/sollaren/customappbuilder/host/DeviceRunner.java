package com.sollaren.customappbuilder.host;

import android.os.Build;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The host's part: Robolectric plays a phone. Before Android creates the application from the
 * manifest, the build fingerprint is a device's (not Robolectric's) and the device has its keystore.
 * The device's other answers are shadows named in robolectric.properties. Each test is a new process
 * of the app: its own class loader, so the app's static state starts empty as on a device.
 */
public class DeviceRunner extends RobolectricTestRunner {

    public static final String FINGERPRINT = "generic/phone/phone:15/AP3A/1:user/release-keys";

    private static final AtomicInteger PROCESSES = new AtomicInteger();

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + PROCESSES.incrementAndGet())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(Build.class), "FINGERPRINT", FINGERPRINT);
        sandbox.bootstrappedClass(AndroidKeyStoreProvider.class).getMethod("install").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
