package com.sollaren.customappbuilder.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Instrumentation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The app runs in its default process, which a device's package manager names after the package
 * (Robolectric leaves ApplicationInfo.processName empty on SDK 28+, so WorkManager took the app for
 * a secondary process and ran no work).
 */
@Implements(Instrumentation.class)
public class ShadowProcessInstrumentation extends ShadowInstrumentation {

    @RealObject
    private Instrumentation real;

    @Implementation
    protected void callApplicationOnCreate(Application app) {
        if (app.getApplicationInfo().processName == null) {
            app.getApplicationInfo().processName = app.getPackageName();
        }
        reflector(Original.class, real).callApplicationOnCreate(app);
    }

    @ForType(Instrumentation.class)
    interface Original {
        @Direct
        void callApplicationOnCreate(Application app);
    }
}
