package net.rensatix.blecollar3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.rensatix.blecollar3";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "1.0.26";
    public static final boolean IS_PROD = true;
    public static final boolean IS_DEV = false;
    public static final boolean IS_STAG = false;
}
