package com.evnomex.misanitas;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evnomex.misanitas";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.59.5";
  public static final int VERSION_CODE = 1613011294;
}
