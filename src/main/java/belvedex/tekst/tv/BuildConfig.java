package belvedex.tekst.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "belvedex.tekst.tv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.04";
  public static final int VERSION_CODE = 35;
}
