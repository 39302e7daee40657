package com.elsalin.ime;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elsalin.ime";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "cnDirect";
    public static final int VERSION_CODE = 89;
    public static final String VERSION_NAME = "3.9.6";
    public static final boolean STRIP_ACCESSIBILITY = false;
    public static final boolean ENABLE_THEME_TEST_PANEL = false;

    public static final boolean IS_COMMERCIAL_BUILD = true;
    public static final boolean IS_XIAOHE_FLAVOR = false;
    public static final boolean USE_PRIVATE_DICT = false;

    public static final String CHANNEL_MODE = "cn_direct";
}
