package com.prilerex.hivecore;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.prilerex.hivecore";
  public static final String LIBRARY_PACKAGE_NAME = "com.prilerex.hivecore";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int LIBRARY_VERSION_CODE = 150201;
  public static final String LIBRARY_VERSION_NAME = "15.2.1";
  public static final int VERSION_CODE = 150201;
  public static final String VERSION_NAME = "15.2.1";
}
