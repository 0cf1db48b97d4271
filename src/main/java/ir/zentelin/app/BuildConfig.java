package ir.zentelin.app;

/** Build-time constants. */
public final class BuildConfig {
  /** The server: the system property zentelin.api points the app at another one (e.g. a local stub). */
  public static final String API_BASE_URL = System.getProperty("zentelin.api", "https://app-host.example");
  public static final String APPLICATION_ID = "ir.zentelin.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String LINK_HOSTS = "app-host.example,www.app-host.example";
  public static final boolean MOCK = false;
  public static final String OTP_HINT = "";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "0.1.42";
}
