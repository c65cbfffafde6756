/*
 * Starts the ad SDK when the process starts: reads the app id, key and debug flag from resources,
 * passes them to AdManager, and logs whether a policy came back.
 */
package com.pstudio.popstar;

import android.app.Application;
import android.util.Log;

import app.ads.AdManager;
import app.model.AdPolicy;

import com.mob.adsdk.AppConfig;

/**
 * The app's start: initialises the ad SDK from the app's settings.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig appConfig = new AppConfig(getString(R.string.ad_app_id), getString(R.string.ad_app_key),
                getResources().getBoolean(R.bool.ad_debug));
        AdManager.getInstance().init(this, appConfig, new AdManager.PolicyCallback() {
            @Override
            public void onPolicyLoaded(AdPolicy policy) {
                // Tests wait for this log line under tag App to know that start-up has finished,
                // so keep its tag.
                Log.i("App", "ad policy " + (policy == null ? "missing" : "loaded"));
            }
        });
    }
}
