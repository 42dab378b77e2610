package uae.unilabs;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uae.unilabs";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.2";
  public static final int VERSION_CODE = 39;
  public static final String API_URL = "https://api.example/ulgo/v1/";
  public static final int DRIVE_THROUGH_ID_1 = 257;
  public static final int ABU_DHABI_ID_1 = 258;
  public static final int ABU_DHABI_ID_2 = 259;
  public static final int DRIVE_THROUGH_ID_2 = 260;
  public static final int HOME_CARE_ID_1 = 261;
  public static final int HOME_CARE_ID_2 = 268;
  public static final int EXPO_ID_1 = 513;
  public static final int EXPO_ID_2 = 514;
}
