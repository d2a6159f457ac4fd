package cz.pelvimex.hrs.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.pelvimex.hrs.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.0";
  public static final int VERSION_CODE = 2;
  public static final String API_BASE = "${api.base}";
}
