package com.renvevex.libballyhooj;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvevex.libballyhooj";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.10.1";
}
