package com.rallaria.pandora.srp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.rallaria.pandora.srp";
  public static final String BUILD_TYPE = "release";
  /**
   * load library lazy
   */
  public static final boolean LOAD_LIBRARY_LAZY = false;
  /**
   *对Pracing需求做的兼容代码标识
   */
  public static final boolean CUSTOMIZE_FOR_PRACING = true;
  public static final String CUR_RES = "pracing";
  public static final boolean NEED_AUTH = false;
  public static final boolean GALLERY_PERMISSION = false;
  public static final boolean SAVE_TO_DCIM = false;
  public static final String Version_Name ="6.4.0";
}
