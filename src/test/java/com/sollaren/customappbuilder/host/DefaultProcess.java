package com.sollaren.customappbuilder.host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The device runs the app in its default process, where WorkManager runs the work the app queues. */
public final class DefaultProcess {

    private DefaultProcess() {
    }

    /** Call before the app starts. */
    public static void enter() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
    }
}
