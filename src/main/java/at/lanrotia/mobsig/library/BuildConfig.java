package at.lanrotia.mobsig.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "at.lanrotia.mobsig.library";
  public static final String BUILD_TYPE = "release";
  // Fields from build type: release
  public static final String LANROTIA_VERSION_NAME = "2.12.4";
}
