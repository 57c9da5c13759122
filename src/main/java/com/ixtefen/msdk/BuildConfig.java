package com.ixtefen.msdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ixtefen.msdk";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 491l;
  public static final String VERSION_NAME = "null";
  public static final String DATADOME_SDK_KEY = "SOME_RANDOM_STRING";
  public static final String SDK_VERSION_NAME = "4.0.31";
}
