package ru.dalvora.fireline;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.dalvora.fireline";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 85;
    public static final String VERSION_NAME = "1.4.79";
    public static final String ACCOUNT_API = "https://backend.example/games/api";
    public static final String REWARDED_ID = "YOUR_REWARDED_AD_UNIT_ID";
    public static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
}
