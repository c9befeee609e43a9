package et.cqnl.cqmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "et.cqnl.cqnetmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cqmobileLive";
  public static final int VERSION_CODE = 1903121458;
  public static final String VERSION_NAME = "5.6.4";
  // Fields from product flavor: cqmobile
  public static final String FLAVOR_application = "cqmobile";
  // Fields from product flavor: live
  public static final String FLAVOR_environment = "live";
}
