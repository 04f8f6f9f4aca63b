package com.sollaren.customappbuilder.host;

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
 * A test marked {@link Rooted} runs on a device that is rooted before the app's process starts
 * (the app checks for root once per process, while it starts).
 */
public class RootedDeviceRunner extends DeviceRunner {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Rooted {
    }

    public RootedDeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(ShadowRootBeer.class), "rooted", method.getAnnotation(Rooted.class) != null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
