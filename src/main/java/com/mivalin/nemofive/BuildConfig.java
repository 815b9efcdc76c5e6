package com.mivalin.nemofive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.mivalin.nemofive";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 708;
  public static final String VERSION_NAME = "2.5.408";
}
