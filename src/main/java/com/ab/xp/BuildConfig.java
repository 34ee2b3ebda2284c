package com.ab.xp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ab.xp";
    public static final String BUILD_TYPE = "release";
}
