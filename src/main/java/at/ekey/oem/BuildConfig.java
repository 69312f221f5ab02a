package at.ekey.oem;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String BUILD_TYPE = "releaseEkey";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 25092201;
  public static final String VERSION_NAME = "1.2.7";
  public static final String APPLICATION_ID = "at.bluesource.ekey";
}
