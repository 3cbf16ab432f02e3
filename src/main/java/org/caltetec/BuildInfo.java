package org.caltetec;

// Fields from the default config.
public final class BuildInfo {
    /**
     * These are compile-time constants, so code using them inlines the values and needs
     * recompiling after a change.
     */
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "org.caltetec";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  // Fields from build type: release
  // Fields from default config.
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.1";
}
