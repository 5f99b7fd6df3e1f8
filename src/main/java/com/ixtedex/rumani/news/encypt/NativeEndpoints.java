package com.ixtedex.rumani.news.encypt;

// The real endpoints are not part of this code: both come from system properties with local defaults.
public class NativeEndpoints {

    // Base URL of the app's server, ending with "/".
    public static String getBaseHosting() {
        return System.getProperty("rumani.hosting", "http://localhost:8080/");
    }

    public static String getAdMobNativeAdsUnitId() {
        return System.getProperty("rumani.adUnitId", "placeholder-native-ad-unit");
    }
}
