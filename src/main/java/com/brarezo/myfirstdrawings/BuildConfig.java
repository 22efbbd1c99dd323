package com.brarezo.myfirstdrawings;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brarezo.myfirstdrawingslite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "litePlay";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "";
  public static final boolean MORE_GAMES = true;
  public static final String MORE_GAMES_URL = "http://games.example/android/";
  public static final String FLAVOR_content = "lite";
  public static final String FLAVOR_market = "play";
}
