package net.lorreren.chemdj;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.lorreren.chemdj";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0-native";
  public static final String CHEMDJ_BASE_URL = "https://music.example";
  public static final String CHEMDJ_FALLBACK_LOCAL_URL = "http://192.168.1.240:3095";
}
