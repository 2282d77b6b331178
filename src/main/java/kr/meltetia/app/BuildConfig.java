package kr.meltetia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "kr.meltetia.app";
  public static final String BUILD_TYPE = "debug";
  public static final String API_BASE_URL = "http://10.0.2.2:8766";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "0.31.0";
}
