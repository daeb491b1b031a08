package com.mirotor.luci4all.rtvrijnmond;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mirotor.luci4all.rtvrijnmond";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 50;
    public static final String VERSION_NAME = "6.0.9";
}
