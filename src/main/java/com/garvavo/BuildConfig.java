package com.garvavo;

/**
 * What an Android build would generate for this module: the members the code reads, for a release
 * build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
