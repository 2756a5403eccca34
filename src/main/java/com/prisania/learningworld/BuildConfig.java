package com.prisania.learningworld;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prisania.learningworld";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 263551735;
  public static final String VERSION_NAME = "26.3.55";
}
