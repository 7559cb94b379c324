package com.qualetra.monsterio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qualetra.monsterio";
  public static final String BUILD_TYPE = "master";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "1.1.1";
  public static final boolean SHOW_GRAPHICS_API_PICKER = false;
  public static final boolean USE_OBB = true;
}
