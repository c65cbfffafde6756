/*
 * Sends analytics records for installs, vendor cool-downs and ad events to the upload endpoint
 * under the base URL. Each report method packs its fields under short keys into a map and wraps
 * it, with a data code and the app key, in ReportData. It then hands the record to report, which
 * only logs failures and non-zero error codes. setSdkConfig must be called before any report
 * method, since each reads the app key from it; AdManager.init does this just before
 * reportInstall.
 */
package app.ads;

import app.logging.Logger;
import app.model.ApiResponse;
import app.model.ReportData;
import app.util.HttpClient;
import app.util.PackageUtils;
import app.util.ProcessUtils;
import app.http.HttpCall;
import app.http.HttpResponse;
import app.http.ResponseCallback;

import android.content.Context;

import com.mob.adsdk.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class ReportManager {

    public AppConfig sdkConfig;

    public static ReportManager getInstance() {
        return ReportManagerHolder.getInstance();
    }

    /**
     * Fire and forget: nothing is retried and callers get no result.
     */
    public final void report(ReportData reportData) {
        String url = ApiConfig.getInstance().getBaseUrl() + "/data-report/reportData/upload";
        HttpClient.newRequest().get(url, reportData, new ResponseCallback<ApiResponse>(true) {
            @Override
            public void onResponse(HttpCall call, HttpResponse<ApiResponse> response) {
                if (!response.isSuccessful()) {
                    Logger.warn("adsdk", "code=" + response.getCode());
                    return;
                }
                if (response.getBody() == null) {
                    Logger.warn("adsdk", "body=null");
                    return;
                }
                if (response.getBody().getErrCode() == 0) {
                    return;
                }
                Logger.warn("adsdk", "errCode=" + response.getBody().getErrCode() + " errMsg=" + response.getBody().getErrMsg());
            }

            @Override
            public void onFailure(HttpCall call, Throwable t) {
                if (!call.isCanceled()) {
                    Logger.warn("adsdk", t.getMessage());
                }
            }
        });
    }

    public void reportInstall(Context context) {
        // Each report method uses its own data code: 300000 for install, 300010 for cool-down and
        // 300008 for an ad event.
        final String dataCode = "300000";
        boolean isInstall = PackageUtils.isInstalled(context);
        String processName = ProcessUtils.getProcessName(context);
        String processPackageName = context.getPackageName();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("f", "ad");
        // Sent as 1 or 0 rather than as a boolean.
        data.put("isInstall", isInstall ? 1 : 0);
        data.put("n", processName);
        data.put("p", processPackageName);
        ReportData reportData = new ReportData(dataCode, sdkConfig.getAppKey(), data);
        report(reportData);
    }

    public void setSdkConfig(AppConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

    /**
     * checkHosts passes errCode -9998 and -1 minutes with a null unit and ad id; markCoolDown
     * passes the vendor's error code and the real minutes.
     */
    public void reportCoolDown(String unitId, String adId, String vendor, int errCode, int coolDown) {
        final String dataCode = "300010";
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("i", unitId);
        data.put("t", adId);
        data.put("v", vendor);
        data.put("c", errCode);
        data.put("d", coolDown);
        ReportData reportData = new ReportData(dataCode, sdkConfig.getAppKey(), data);
        report(reportData);
    }

    /**
     * Called by AdLoad for load, show, click, close and error, with eventCode EVENT_LOAD through
     * EVENT_ERROR; null values such as the slot go into the map as they are.
     */
    public void reportAdEvent(String unitId, String unitType, String slot, String vendor, String vendorUnitId, int errCode, int eventCode, String eventDesc) {
        final String dataCode = "300008";
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("i", unitId);
        data.put("t", unitType);
        data.put("u", slot);
        data.put("v", vendor);
        data.put("vu", vendorUnitId);
        data.put("e", errCode);
        data.put("c", eventCode);
        data.put("m", eventDesc);
        ReportData reportData = new ReportData(dataCode, sdkConfig.getAppKey(), data);
        report(reportData);
    }

    public static class ReportManagerHolder {
        /**
         * Created when the holder class is first used, so every caller shares one ReportManager
         * and its sdkConfig.
         */
        public static ReportManager instance = new ReportManager();

        public static ReportManager getInstance() {
            return instance;
        }
    }

}
