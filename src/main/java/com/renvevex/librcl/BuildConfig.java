package com.renvevex.librcl;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.renvevex.librcl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 89;
  public static final String VERSION_NAME = "1.0.2";
}
