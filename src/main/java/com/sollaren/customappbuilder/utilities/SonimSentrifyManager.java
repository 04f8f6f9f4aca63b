package com.sollaren.customappbuilder.utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration of the app with the Sonim Sentrify device service. The vendor service is not
 * available on this platform, so Sentrify is reported as unsupported and nothing is registered.
 */
public class SonimSentrifyManager {
    private static final Logger Log = LoggerFactory.getLogger(SonimSentrifyManager.class);

    public static boolean isSentrifySupported() {
        return false;
    }

    public static boolean isRegistered(String packageName) {
        return false;
    }

    public static void register(String packageName) {
        Log.debug("register(): Sentrify not supported, {} not registered", packageName);
    }

    public static void unregister(String packageName) {
        Log.debug("unregister(): Sentrify not supported, {} not registered", packageName);
    }
}
