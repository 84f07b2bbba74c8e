package com.ixtarel.refantasia.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixtarel.refantasia.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.75.3";
    public static final int VERSION_CODE = 175003;
}
