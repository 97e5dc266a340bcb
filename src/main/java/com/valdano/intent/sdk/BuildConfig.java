package com.valdano.intent.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.valdano.intent.sdk";
  public static final String BUILD_TYPE = "release";

  public static final String SDK_VERSION="4.0.1-2241115-SNAPSHOT";
}
