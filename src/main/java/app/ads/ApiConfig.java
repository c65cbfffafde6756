/*
 * Holds the SDK's app config and the three server base URLs that AdManager and ReportManager build
 * their requests on. init fills the common request parameters and derives each URL from a fixed
 * scrambled prefix plus a hash of the app id. It must run before getBaseUrl or getBackupUrl, both
 * of which read sdkConfig. In debug mode both getters return the primary URL; otherwise reports
 * use the secondary URL and config fetches use the tertiary one.
 */
package app.ads;

import app.util.DeviceUtils;
import app.util.HttpClient;
import app.util.PackageUtils;
import app.http.RequestParamsBuilder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.mob.adsdk.AppConfig;
import com.mob.adsdk.util.HashUtils;

public class ApiConfig {

    public AppConfig sdkConfig;

    public String primaryUrl;
    public String secondaryUrl;
    public String tertiaryUrl;

    public ApiConfig() {
    }

    public static ApiConfig getInstance() {
        return ApiConfigHolder.getInstance();
    }

    // Decodes a scrambled string by mirroring each character code.
    public static String unscramble(String s) {
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < s.length(); i++) {
            // Maps each code c to 158 - c, so applying it twice restores the input: code 100
            // becomes 58, and 58 becomes 100.
            sb.setCharAt(i, (char) (158 - s.charAt(i)));
        }
        return sb.toString();
    }

    public void init(Context context, AppConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
        RequestParamsBuilder builder = HttpClient.newRequest();
        builder.put("appId", this.sdkConfig.getAppId());
        builder.put("deviceId", DeviceUtils.getDeviceId(context));
        // A fixed appVersion; the host app's own version goes out as hostVersion.
        builder.put("appVersion", "2.1.4(68)");
        builder.put("osType", "android");
        builder.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        PackageInfo packageInfo = PackageUtils.getPackageInfo(context);
        if (packageInfo != null) {
            builder.put("hostVersion", packageInfo.versionName + "(" + packageInfo.versionCode + ")");
        }
        builder.setEncrypted(false);

        // Every base URL ends with this hash of the app id.
        String appKey = HashUtils.hash(this.sdkConfig.getAppId());
        primaryUrl = unscramble("6**.doo=.5q-=l") + appKey;
        secondaryUrl = unscramble("6**.+doo=.5") + appKey;
        tertiaryUrl = unscramble("6**.+doo;:0") + appKey;
    }

    public String getBaseUrl() {
        String baseUrl;
        if (sdkConfig.isDebug()) {
            baseUrl = primaryUrl;
        } else {
            baseUrl = secondaryUrl;
        }
        return baseUrl;
    }

    public String getBackupUrl() {
        String baseUrl;
        if (sdkConfig.isDebug()) {
            baseUrl = primaryUrl;
        } else {
            baseUrl = tertiaryUrl;
        }
        return baseUrl;
    }

    public static class ApiConfigHolder {

        public static ApiConfig instance = new ApiConfig();

        public static ApiConfig getInstance() {
            return instance;
        }
    }

}
