package xyz.telsalio.tongpin;

public final class BuildConfig {
  public static final String APPLICATION_ID = "xyz.telsalio.tongpin";
  public static final String SITE_ORIGIN = "https://music-direct.example";
  public static final String SITE_HOST = "music-direct.example";
  public static final String VERSION_NAME = "1.4.0";
  public static final int VERSION_CODE = 59;
  public static final int WEB_BASELINE_REVISION = 25;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
}
