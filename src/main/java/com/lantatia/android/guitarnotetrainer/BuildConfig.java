package com.lantatia.android.guitarnotetrainer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lantatia.android.bassguitarnotetrainerdemo";
  public static final String BUILD_TYPE = "releaseBDemo";
  public static final String FLAVOR = "bdemoGoogle";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "4.7";
  // Fields from product flavor: bdemo
  public static final String FLAVOR_ver = "bdemo";
  // Fields from product flavor: google
  public static final String FLAVOR_market = "google";
}
