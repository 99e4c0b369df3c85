package com.teldarel.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final boolean PREVIEW_MODE = false;
  public static final String APPLICATION_ID = "com.teldarel.app";
  public static final String BUILD_TYPE = "debug";
  public static final String PREMIUM_TEST_ACCESS_TOKEN = "";
  public static final String ADMOB_REWARDED_AD_UNIT_ID = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";
  public static final String CONTROL_API_BASE_URL = "https://api.control-service.example";
  public static final String TRANSPORT_POLICY_KEY_ID = "transport-policy-v1";
  public static final String TRANSPORT_POLICY_PUBLIC_KEY = "";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "0.4.12";
}
