package com.ixtefen.game.nfsm;

// Fields from build type: release
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixtefen.game.nfsm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1920928;
  public static final String VERSION_NAME = "1.1.168.1920928";
}
