package se.calbedex.polyglutt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.calbedex.polyglutt_de";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "un";
  public static final int VERSION_CODE = 273;
  public static final String VERSION_NAME = "1.6.53";
}
