package com.sollaren.customappbuilder.host;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Whether this device is rooted: the host's answer (a phone as shipped, unless a test roots it),
 * not the build machine's own files.
 */
@Implements(RootBeer.class)
public class ShadowRootBeer {

    public static boolean rooted;

    @Implementation
    public boolean isRooted() {
        return rooted;
    }

    @Resetter
    public static void reset() {
        rooted = false;
    }
}
