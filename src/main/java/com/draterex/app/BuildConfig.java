package com.draterex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.draterex.app.recovery";
  public static final String BUILD_TYPE = "recovery";
  public static final String UPDATES_FEED_URL = "https://vendor.example/api/recovery/app/latest";
  public static final String TOKEN_BACKEND_URL = "https://api.vendor.example";
  public static final boolean STRESS_TEST = false;
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "0.2.108";
}
