/*
 * Immutable holder of the app id, app key and debug flag; App builds it from resources, and in the
 * tests the debug flag decides which base URLs ApiConfig uses.
 */
package com.mob.adsdk;

/**
 * The app's settings for the ad SDK.
 */
public class AppConfig {

    private final String appId;
    private final String appKey;
    private final boolean debug;

    public AppConfig(String appId, String appKey, boolean debug) {
        this.appId = appId;
        this.appKey = appKey;
        this.debug = debug;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isDebug() {
        return debug;
    }
}
