package com.torrevex.cashew;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torrevex.cashew";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cashew";
  public static final int VERSION_CODE = 189;
  public static final String VERSION_NAME = "3.2.2";
}
