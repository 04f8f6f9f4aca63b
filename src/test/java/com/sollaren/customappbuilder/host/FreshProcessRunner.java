package com.sollaren.customappbuilder.host;

import com.sollaren.customappbuilder.utilities.SecurityManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

/**
 * Each test starts the app in a new process, as a device does: the root check the app caches per
 * process is not yet made. A test marked {@link Rooted} runs on a rooted device from the start.
 */
public class FreshProcessRunner extends DeviceRunner {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Rooted {
    }

    private Sandbox sandbox;

    public FreshProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(ShadowRootBeer.class), "rooted", method.getAnnotation(Rooted.class) != null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        this.sandbox = sandbox;
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(SecurityManager.class), "hasCheckedDeviceRooted", false);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(SecurityManager.class), "hasCheckedDeviceRooted", false);
        super.afterTest(method, bootstrappedMethod);
    }
}
