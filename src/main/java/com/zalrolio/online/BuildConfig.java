package com.zalrolio.online;

public final class BuildConfig {
  public static final boolean SPC_DEV = false;
public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.saopaulocity";
  public static final String BUILD_TYPE = "release";
  public static final String SPC_SERVER_HOST = "203.0.113.10";
  public static final int SPC_SERVER_PORT = 7737;
  public static final int VERSION_CODE = 245;
  public static final String VERSION_NAME = "Beta 1.0.0.0";
}
