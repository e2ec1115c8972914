package de.veltalor.android;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.veltalor.android";
  public static final String VERSION_NAME = "1.0.0-preview.11";
  public static final int VERSION_CODE = 11;
  public static final String SERVER_ORIGIN = "https://app.radio.example";
}
