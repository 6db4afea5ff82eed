package br.com.brivolia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "br.com.brivolia";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.4";
  public static final int VERSION_CODE = 2;
}
