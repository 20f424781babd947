package com.quavorix.docscanner.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.quavorix.docscanner.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String Version = "0.1.31";
}
