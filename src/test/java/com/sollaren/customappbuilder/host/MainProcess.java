package com.sollaren.customappbuilder.host;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

/**
 * The device runs the app in its main process, which Android names after the package when the
 * manifest names none. Robolectric leaves the name empty, so WorkManager takes the app for a
 * secondary process and never runs its jobs.
 */
public final class MainProcess {

    private MainProcess() {
    }

    public static void name() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
    }
}
