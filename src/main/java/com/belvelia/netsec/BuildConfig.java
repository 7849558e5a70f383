package com.belvelia.netsec;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvelia.netsec";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "OculusGo";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
