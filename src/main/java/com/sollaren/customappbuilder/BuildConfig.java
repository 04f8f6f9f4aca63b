package com.sollaren.customappbuilder;

/**
 * The build's constants. This build is the one whose application id is com.sollaren.federal.
 */
public final class BuildConfig {
    public static final String FLAVOR = "attFederal";
}
