package com.brivodor.klik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivodor.klik";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1358;
  public static final String VERSION_NAME = "0.1.103.008";
  // Fields from build type: release
  public static final boolean FABRIC_ENABLED = true;
}
