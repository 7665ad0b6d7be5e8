package com.lansavia.nomad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lansavia.nomad";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 736;
  public static final String VERSION_NAME = "61.0";
}
