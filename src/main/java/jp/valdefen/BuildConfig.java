package jp.valdefen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean LOCATION_DEBUGGING_ENABLE = false;
  public static final boolean WEB_CONTENTS_DEBUGGING_ENABLE = false;
  public static final String APPLICATION_ID = "jp.valdefen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "valdefen";
  public static final int VERSION_CODE = 20106;
  public static final String VERSION_NAME = "2.5.12";
  public static final String APK_EXPIRE_DATE = "2024-09-25";
  public static final String SERVER_DOMAIN = "server.example";
  public static final String URL_SETTINGS = "https://server.example/c/api/app/settings";
  public static final String URL_SIGNUP_REPORT = "http://signup.example/ad/signup.php";
}
