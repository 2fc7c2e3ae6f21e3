package com.belnefen.lightcontrol;

/**
 * 应用版本与调试标记。
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.belnefen.lightcontrol.parity";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 426;
    public static final String VERSION_NAME = "1.3.17-parity";
}
