package com.tt.inovanex;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fmlauni.radio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "fmlauni";
    public static final int VERSION_CODE = 79;
    public static final String VERSION_NAME = "5.6.0";
}
