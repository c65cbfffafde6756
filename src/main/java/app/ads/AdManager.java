/*
 * Runs the ad SDK as one shared instance. init fetches the ad policy and the common config from
 * the backup URL and caches each in preferences. When a fetch fails it falls back to that cache,
 * or, for the config, to a bundled raw resource. Once both are held, checkHosts drops vendors
 * whose hosts resolve to loopback or to an empty address. Each ad request is an AdLoad: pickVendor
 * chooses a vendor by weight, skipping any that coolDowns marks as cooling down, then AdNetwork
 * loads the ad, and each event is reported through ReportManager before the listener hears it.
 * Banner, interstitial and native express loads differ only in how they show the views.
 */
package app.ads;

import app.logging.Logger;
import app.json.JsonParser;
import app.model.AdConfig;
import app.model.AdPolicy;
import app.model.ApiResponse;
import app.model.CdItem;
import app.model.ParamItem;
import app.stub.AdNetwork;
import app.util.HttpClient;
import app.util.PackageUtils;
import app.util.PrefsStore;
import app.http.HttpCall;
import app.http.HttpResponse;
import app.http.RequestParams;
import app.http.ResponseCallback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.mob.adsdk.AppConfig;
import com.mob.adsdk.R;
import com.quavolin.widget.CustomDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdManager {

    /**
     * Shared by every pickVendor call for its weighted draw.
     */
    public static final Random random = new Random();

    /** SDK error code: no ad policy is held. */
    public static final int ERROR_NO_POLICY = -1001;
    /** SDK error code: the ad unit has no vendor to pick. */
    public static final int ERROR_NO_VENDOR = -1002;

    // Event codes sent with reportAdEvent.
    public static final int EVENT_LOAD = 1;
    public static final int EVENT_SHOW = 2;
    public static final int EVENT_CLICK = 3;
    public static final int EVENT_CLOSE = 4;
    public static final int EVENT_ERROR = 5;

    /**
     * Told once per fetchPolicy outcome, with the network policy, the cached one, or null when
     * neither exists; it is not told when the request is canceled.
     */
    public interface PolicyCallback {
        void onPolicyLoaded(AdPolicy policy);
    }

    /**
     * Common config, set by fetchConfig from the network or else from preferences or the bundled
     * resource; markCoolDown and checkHosts do nothing while it is null.
     */
    public AdConfig config;
    /**
     * Current policy; start refuses to load any ad while it is null, and getUnit, getVendorList
     * and getVendors dereference it without a check.
     */
    public AdPolicy policy;

    /**
     * Cool-down end times in epoch milliseconds, keyed by (unitId, vendor); entries stay after
     * they expire, and an expired one simply stops matching in pickVendor.
     */
    public Map<Pair<String, String>, Long> coolDowns = new HashMap<Pair<String, String>, Long>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance; host-check removals and banner refreshes run there.
     */
    public Handler handler = new Handler();

    public static AdManager getInstance() {
        return AdManagerHolder.getInstance();
    }

    /**
     * Starts the SDK: base URLs and common request parameters, report config, the install report,
     * then the policy fetch (which starts the config fetch) for the app's own version.
     */
    public void init(Context context, AppConfig appConfig, PolicyCallback policyCallback) {
        // ApiConfig comes first because both fetches and every report build their URLs from it,
        // and ReportManager needs its config before reportInstall reads the app key.
        ApiConfig.getInstance().init(context, appConfig);
        ReportManager.getInstance().setSdkConfig(appConfig);
        ReportManager.getInstance().reportInstall(context);
        // A null package info sends a null appVersion, which then also becomes part of the cached
        // policy's preferences key.
        PackageInfo packageInfo = PackageUtils.getPackageInfo(context);
        fetchPolicy(context, appConfig.getAppId(), packageInfo == null ? null : packageInfo.versionName, policyCallback);
    }

    public final AdConfig readCachedConfig(Context context) {
        // The last config saved by saveConfig; when that is missing or empty, the copy bundled as
        // a raw resource is read instead.
        String data = PrefsStore.get(context, "AdCommon", null);
        if (TextUtils.isEmpty(data)) {
            InputStream inputStream = context.getResources().openRawResource(R.raw.ba_cd);
            try {
                // available() is taken as the whole length of the raw resource, which is then read
                // in one call.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                data = new String(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        JsonParser jsonParser = new JsonParser();
        AdConfig adConfig = null;
        // Any parse failure is logged and leaves null, so callers must cope with a missing config.
        try {
            adConfig = jsonParser.fromJson(data, AdConfig.class);
        } catch (Exception e) {
            Logger.error("adsdk", "parse json error: " + e.getMessage());
        }
        return adConfig;
    }

    public final AdPolicy readCachedPolicy(Context context, String appId, String appVersion) {
        // Same key shape as savePolicy, one cache per app and version: appId "a1" with version
        // "1.2" reads "AdPolicy-a1-1.2".
        String prefsName = "AdPolicy-" + appId + "-" + appVersion;
        String data = PrefsStore.get(context, prefsName, null);
        AdPolicy adPolicy = null;
        if (!TextUtils.isEmpty(data)) {
            JsonParser jsonParser = new JsonParser();
            try {
                adPolicy = jsonParser.fromJson(data, AdPolicy.class);
            } catch (Exception e) {
                Logger.error("adsdk", "parse json error: " + e.getMessage());
            }
        }
        return adPolicy;
    }

    // Resolves the configured hosts in the background; when a host does not resolve or
    // resolves to loopback, vendors whose key starts with that entry's key are dropped.
    public final void checkHosts() {
        // Both values are needed, and each fetch callback calls this, so only a callback that
        // finishes while the other value is already set gets past these checks.
        if (policy == null) {
            return;
        }
        if (config == null) {
            return;
        }
        final Map<String, List<String>> hosts = config.getHost();
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        // DNS lookups block, so they run on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, List<String>> entry : hosts.entrySet()) {
                    for (String host : entry.getValue()) {
                        try {
                            // A host whose lookup throws is only logged and drops nothing.
                            final InetAddress inetAddress = InetAddress.getByName(host);
                            if (TextUtils.isEmpty(inetAddress.getHostAddress()) || inetAddress.isLoopbackAddress()) {
                                Log.e("adsdk", host + " : " + inetAddress.getHostAddress());
                                // The removal is posted to handler so the vendor map is changed on
                                // the handler's thread, not on this resolver thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Iterator<Map.Entry<String, AdPolicy.VendorConfig>> entryIterator = getVendors().entrySet().iterator();
                                        while (entryIterator.hasNext()) {
                                            Map.Entry<String, AdPolicy.VendorConfig> next = entryIterator.next();
                                            // Prefix match: entry key "x" drops vendors "x" and
                                            // "x2"; getVendorList later filters unit lists against
                                            // this map, so removed vendors stop being picked.
                                            if (next.getKey().startsWith(entry.getKey())) {
                                                entryIterator.remove();
                                                Logger.info("adsdk", "cool down " + next.getKey() + " -1");
                                                // Reported with code -9998 and -1 minutes and no
                                                // unit or ad id, unlike the timed cool-downs from
                                                // markCoolDown.
                                                ReportManager.getInstance().reportCoolDown(null, null, next.getKey(), -9998, -1);
                                            }
                                        }
                                    }
                                });
                                // One bad host is enough for its entry, so the rest of that
                                // entry's hosts are skipped.
                                break;
                            }
                        } catch (Exception e) {
                            Logger.warn("adsdk", "checkHost error: " + e.getMessage());
                        }
                    }
                }
            }
        }).start();
    }

    public final void saveConfig(Context context, AdConfig adConfig) {
        JsonParser jsonParser = new JsonParser();
        String data = jsonParser.toJson(adConfig);
        PrefsStore.put(context, "AdCommon", data);
    }

    /**
     * The config lives under the fixed app id "ad", not the host app's id.
     */
    public final void fetchConfig(final Context context, String appVersion) {
        final String appId = "ad";
        RequestParams requestParams = new RequestParams();
        requestParams.put("appId", appId);
        requestParams.put("appVersion", appVersion);
        requestParams.put("configVersion", "0");
        requestParams.put("osType", "android");
        // Must match the key read from the response map below.
        requestParams.put("paramCodes", "610210");
        HttpClient.newRequest().get(ApiConfig.getInstance().getBackupUrl() + "/config/" + appId + "/getConfigs/cache",
                requestParams, new ResponseCallback<ApiResponse<Map<Integer, List<ParamItem<AdConfig>>>>>(context.getMainLooper()) {
                    @Override
                    public void onResponse(HttpCall call, HttpResponse<ApiResponse<Map<Integer, List<ParamItem<AdConfig>>>>> response) {
                        if (response.isSuccessful()) {
                            ApiResponse<Map<Integer, List<ParamItem<AdConfig>>>> apiResponse = response.getBody();
                            if (apiResponse == null) {
                                Logger.warn("adsdk", "loadCC: body=null");
                            } else if (apiResponse.getErrCode() != 0) {
                                Logger.warn("adsdk", "loadCC: errCode=" + apiResponse.getErrCode() + " errMsg=" + apiResponse.getErrMsg());
                            } else {
                                Map<Integer, List<ParamItem<AdConfig>>> configs = apiResponse.getData();
                                if (configs == null) {
                                    Logger.warn("adsdk", "loadCC: data=null");
                                } else {
                                    List<ParamItem<AdConfig>> list = configs.get(610210);
                                    if (list == null || list.isEmpty()) {
                                        Logger.warn("adsdk", "loadCC: empty");
                                    } else {
                                        // Only the first item of the list is used.
                                        config = list.get(0).getParamValue();
                                    }
                                }
                            }
                        } else {
                            Logger.warn("adsdk", "loadCC: code=" + response.getCode());
                        }
                        // A config held from an earlier fetch is kept and saved again when this
                        // response carries none.
                        if (config != null) {
                            saveConfig(context, config);
                        } else {
                            // May still be null if the bundled resource cannot be parsed.
                            config = readCachedConfig(context);
                        }
                        checkHosts();
                    }

                    @Override
                    public void onFailure(HttpCall call, Throwable t) {
                        // A canceled call leaves config as it is and skips the host check.
                        if (!call.isCanceled()) {
                            Logger.warn("adsdk", "loadCC: " + t.getMessage());
                            config = readCachedConfig(context);
                            checkHosts();
                        }
                    }
                });
    }

    /**
     * Requests the policy for the given app and version, then starts the config fetch right after
     * sending, without waiting for the policy response.
     */
    public void fetchPolicy(final Context context, final String appId, final String appVersion, final PolicyCallback policyCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("appId", appId);
        requestParams.put("appVersion", appVersion);
        requestParams.put("configVersion", "0");
        requestParams.put("osType", "android");
        requestParams.put("paramCodes", "610200");
        HttpClient.newRequest().get(ApiConfig.getInstance().getBackupUrl() + "/config/" + appId + "/getConfigs/cache",
                requestParams, new ResponseCallback<ApiResponse<Map<Integer, List<ParamItem<AdPolicy>>>>>(context.getMainLooper()) {
                    @Override
                    public void onResponse(HttpCall call, HttpResponse<ApiResponse<Map<Integer, List<ParamItem<AdPolicy>>>>> response) {
                        if (response.isSuccessful()) {
                            ApiResponse<Map<Integer, List<ParamItem<AdPolicy>>>> apiResponse = response.getBody();
                            if (apiResponse == null) {
                                Logger.warn("adsdk", "loadPolicy: body=null");
                            } else if (apiResponse.getErrCode() != 0) {
                                Logger.warn("adsdk", "loadPolicy: errCode=" + apiResponse.getErrCode() + " errMsg=" + apiResponse.getErrMsg());
                            } else {
                                Map<Integer, List<ParamItem<AdPolicy>>> configs = apiResponse.getData();
                                if (configs == null) {
                                    Logger.warn("adsdk", "loadPolicy: data=null");
                                } else {
                                    List<ParamItem<AdPolicy>> list = configs.get(610200);
                                    if (list == null || list.isEmpty()) {
                                        Logger.warn("adsdk", "loadPolicy: empty");
                                    } else {
                                        policy = list.get(0).getParamValue();
                                    }
                                }
                            }
                        } else {
                            Logger.warn("adsdk", "loadPolicy: code=" + response.getCode());
                        }
                        // As with the config, a policy held from earlier is saved again after a
                        // failed response; otherwise the cache for this app and version is used.
                        if (policy != null) {
                            savePolicy(context, appId, appVersion, policy);
                        } else {
                            policy = readCachedPolicy(context, appId, appVersion);
                        }
                        // The callback runs before the host check, so it sees the vendor map
                        // before any vendor is dropped.
                        policyCallback.onPolicyLoaded(policy);
                        checkHosts();
                    }

                    @Override
                    public void onFailure(HttpCall call, Throwable t) {
                        if (!call.isCanceled()) {
                            Logger.warn("adsdk", "loadPolicy: " + t.getMessage());
                            policy = readCachedPolicy(context, appId, appVersion);
                            policyCallback.onPolicyLoaded(policy);
                            checkHosts();
                        }
                    }
                });
        // Both requests are in flight together and may answer in either order; checkHosts copes by
        // returning until both values exist.
        fetchConfig(context, appVersion);
    }

    public final void savePolicy(Context context, String appId, String appVersion, AdPolicy adPolicy) {
        // Must build the same key as readCachedPolicy.
        String prefsName = "AdPolicy-" + appId + "-" + appVersion;
        JsonParser jsonParser = new JsonParser();
        String data = jsonParser.toJson(adPolicy);
        PrefsStore.put(context, prefsName, data);
    }

    /**
     * Sets a timed cool-down for one vendor on one unit when the config lists the error code; the
     * rules come from the config's cd map, keyed by the vendor name's first character.
     */
    public void markCoolDown(String unitId, AdPolicy.VendorItem vendorItem, String adId, int code) {
        if (config == null || config.getCd() == null) {
            return;
        }
        List<CdItem> cdItems = config.getCd().get(vendorItem.getVendor().substring(0, 1));
        if (cdItems == null) {
            return;
        }
        int minutes = 0;
        for (CdItem cdItem : cdItems) {
            // The first rule that lists the code wins, even if a later rule gives other minutes.
            if (cdItem.getErrorCodes().indexOf(code) >= 0) {
                minutes = cdItem.getMinutes();
                break;
            }
        }
        // A code that is in no rule, or a rule with zero minutes, leaves the vendor pickable.
        if (minutes > 0) {
            long currentTime = System.currentTimeMillis();
            Pair<String, String> unitVendor = Pair.create(unitId, vendorItem.getVendor());
            // Overwrites any earlier end time: 5 minutes gives now + 5 * 60 * 1000 = now + 300000
            // ms, and the long literals keep the product in long arithmetic.
            coolDowns.put(unitVendor, currentTime + minutes * 60L * 1000L);
            Logger.info("adsdk", "cool down " + vendorItem.getVendor() + " " + minutes);
            ReportManager.getInstance().reportCoolDown(unitId, adId, vendorItem.getVendor(), code, minutes);
        }
    }

    // Weighted random choice among vendors that are not cooling down; if all of them are,
    // the weighted vendor whose cool-down ends first is returned.
    public AdPolicy.VendorItem pickVendor(Context context, String type, String unitId) {
        AdPolicy.VendorItem pickedItem = null;
        // Already filtered to vendors that the policy still configures; null for an unknown unit.
        List<AdPolicy.VendorItem> vendorItems = getVendorList(unitId);
        if (vendorItems != null && !vendorItems.isEmpty()) {
            long currentTime = System.currentTimeMillis();
            // The first pass sums the weights of vendors not cooling down, so the draw covers only
            // pickable vendors.
            int totalWeights = 0;
            int currentWeight = 0;
            for (AdPolicy.VendorItem vendorItem : vendorItems) {
                // Cool-downs are looked up by (unitId, vendor), as markCoolDown stores them.
                Pair<String, String> unitVendor = Pair.create(unitId, vendorItem.getVendor());
                if (coolDowns.containsKey(unitVendor) && coolDowns.get(unitVendor) > currentTime) {
                    continue;
                }
                totalWeights += vendorItem.getWeight();
            }
            if (totalWeights > 0) {
                // Cumulative choice: weights A=30 and B=70 give a total of 100, and a draw of 45
                // passes A (30) and stops at B (100); with A cooling down the total is 70 and B
                // always wins.
                int randomValue = random.nextInt(totalWeights);
                for (AdPolicy.VendorItem vendorItem : vendorItems) {
                    Pair<String, String> unitVendor = Pair.create(unitId, vendorItem.getVendor());
                    if (coolDowns.containsKey(unitVendor) && coolDowns.get(unitVendor) > currentTime) {
                        continue;
                    }
                    currentWeight += vendorItem.getWeight();
                    if (randomValue < currentWeight) {
                        pickedItem = vendorItem;
                        break;
                    }
                }
            } else {
                // A total of zero means no weighted vendor is free; among vendors with weight
                // above zero, the one whose cool-down ends earliest is returned, and when none has
                // weight the result stays null.
                long minCoolDown = Long.MAX_VALUE;
                for (AdPolicy.VendorItem vendorItem : vendorItems) {
                    if (vendorItem.getWeight() > 0) {
                        Pair<String, String> unitVendor = Pair.create(unitId, vendorItem.getVendor());
                        long coolDown = coolDowns.get(unitVendor);
                        if (minCoolDown > coolDown) {
                            minCoolDown = coolDown;
                            pickedItem = vendorItem;
                        }
                    }
                }
            }
        }

        return pickedItem;
    }

    public AdPolicy getPolicy() {
        return policy;
    }

    public AdPolicy.UnitConfig getUnit(String unitId) {
        // Assumes policy is not null; AdLoad.start checks that before pickVendor reaches here.
        Map<String, AdPolicy.UnitConfig> unitConfigs = policy.getUnits();
        if (unitConfigs == null) {
            return null;
        }
        return unitConfigs.get(unitId);
    }

    public List<AdPolicy.VendorItem> getVendorList(String unitId) {
        AdPolicy.UnitConfig unitConfig = getUnit(unitId);
        if (unitConfig == null) {
            return null;
        }
        List<AdPolicy.VendorItem> vendorItems = unitConfig.getVendors();
        if (vendorItems == null) {
            return null;
        }
        // Removes, through the list's iterator, each item whose vendor has no entry in the
        // policy's vendor map, including vendors that checkHosts removed.
        Iterator<AdPolicy.VendorItem> iterator = vendorItems.iterator();
        while (iterator.hasNext()) {
            AdPolicy.VendorItem vendorItem = iterator.next();
            if (!policy.getVendors().containsKey(vendorItem.getVendor())) {
                iterator.remove();
            }
        }
        return vendorItems;
    }

    /**
     * Needs a policy; checkHosts calls it only after checking that one is held.
     */
    public Map<String, AdPolicy.VendorConfig> getVendors() {
        return policy.getVendors();
    }

    /** The events that every ad format tells its listener. */
    public interface AdListener {
        void onAdShow(String posId);

        void onAdClick(String posId);

        void onAdClose(String posId);

        void onError(String posId, int code, String message);
    }

    public interface BannerAdListener extends AdListener {
        void onAdLoad(String posId, BannerAd ad);
    }

    public interface InterstitialAdListener extends AdListener {
        void onAdLoad(String posId);
    }

    public interface NativeExpressAdListener extends AdListener {
        void onAdLoad(List<NativeExpressAd> ads);
    }

    /**
     * One ad request for a unit: picks its vendor, asks that vendor's network, and reports each
     * event before it tells the listener. A vendor's failure also marks its cool-down.
     */
    public abstract class AdLoad implements AdNetwork.Listener {

        public final String type;
        public final String posId;
        public final AdListener adListener;
        /**
         * Set by start before the network is asked, so onError can rely on it; it stays null when
         * start fails early, which report handles.
         */
        public AdPolicy.VendorItem vendorItem;
        /**
         * Kept so onLoad can tell whether the activity has been destroyed.
         */
        public Activity screen;

        public AdLoad(String type, String posId, AdListener listener) {
            this.type = type;
            this.posId = posId;
            this.adListener = listener;
        }

        /** Puts the loaded ad views where they show and tells the listener. */
        public abstract void show(List<View> views);

        /**
         * Fails with ERROR_NO_POLICY or ERROR_NO_VENDOR instead of loading; otherwise this object
         * becomes the network's listener, with width and height truncated, e.g. 320.7 to 320.
         */
        public void start(Activity screen, float width, float height, int count) {
            this.screen = screen;
            if (policy == null) {
                fail(new AdException(ERROR_NO_POLICY, "no ad policy"));
                return;
            }
            vendorItem = pickVendor(screen, type, posId);
            if (vendorItem == null) {
                fail(new AdException(ERROR_NO_VENDOR, "no vendor for " + posId));
                return;
            }
            AdNetwork.load(screen, vendorItem.getVendor(), vendorItem.getAdId(), (int) width, (int) height, count, this);
        }

        /**
         * Each report names this unit and, once a vendor is picked, the vendor and its ad id; the
         * slot is always null here.
         */
        public void report(int errCode, int eventCode, String eventDesc) {
            ReportManager.getInstance().reportAdEvent(posId, type, null, vendorItem == null ? null : vendorItem.getVendor(),
                    vendorItem == null ? null : vendorItem.getAdId(), errCode, eventCode, eventDesc);
        }

        /**
         * Reports first, then tells the listener; no cool-down is set here, so failures raised by
         * start do not affect vendor choice.
         */
        public void fail(AdException e) {
            report(e.getCode(), EVENT_ERROR, e.getMessage());
            adListener.onError(posId, e.getCode(), e.getMessage());
        }

        /**
         * Shared by the network's close event and the interstitial's dialog dismissal.
         */
        public void closed() {
            report(0, EVENT_CLOSE, "close");
            adListener.onAdClose(posId);
        }

        @Override
        public void onLoad(List<View> views) {
            // A screen left before its ad arrived can neither show nor release it.
            if (screen.isDestroyed()) {
                return;
            }
            // The load is reported before the views are wired up and handed to show.
            report(0, EVENT_LOAD, "load");
            for (View view : views) {
                // The ad shows when its view is attached to a window.
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        // Runs on each attach, so a view that is detached and attached again
                        // reports another show.
                        report(0, EVENT_SHOW, "show");
                        adListener.onAdShow(posId);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }
            // Each subclass tells its listener about the load inside show, after it has placed or
            // wrapped the views.
            show(views);
        }

        @Override
        public void onClick() {
            report(0, EVENT_CLICK, "click");
            adListener.onAdClick(posId);
        }

        @Override
        public void onClose() {
            closed();
        }

        @Override
        public void onError(int code, String message) {
            // The network's error code both selects the cool-down rule and becomes the listener's
            // code.
            markCoolDown(posId, vendorItem, vendorItem.getAdId(), code);
            fail(new AdException(code, message));
        }
    }

    /**
     * Each call builds a new BannerAd and starts its first load; the caller gets the BannerAd
     * through onAdLoad.
     */
    public void loadBanner(Activity activity, String posId, ViewGroup container, float width, float height, BannerAdListener listener) {
        new BannerAd(activity, posId, container, width, height, listener).load();
    }

    /** A banner in its container, refreshed on its interval until it is destroyed. */
    public class BannerAd {

        public final Activity activity;
        public final String posId;
        public final ViewGroup container;
        public final float width;
        public final float height;
        public final BannerAdListener listener;
        /**
         * The banner currently in the container, replaced on each successful load.
         */
        public View adView;
        /**
         * Seconds between refreshes; zero or less means no refresh.
         */
        public int refreshSeconds;
        /**
         * Set by destroy; it stops later loads from adding views and stops schedule from posting.
         */
        public boolean destroyed;
        /**
         * Loads and then reschedules itself, so refreshes continue until the banner is destroyed
         * or the interval is set to zero or less.
         */
        public final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                load();
                schedule();
            }
        };

        public BannerAd(Activity activity, String posId, ViewGroup container, float width, float height, BannerAdListener listener) {
            this.activity = activity;
            this.posId = posId;
            this.container = container;
            this.width = width;
            this.height = height;
            this.listener = listener;
        }

        /**
         * Each call is a separate AdLoad; a refresh that fails reports an error and keeps the old
         * banner.
         */
        public void load() {
            new AdLoad("banner", posId, listener) {
                @Override
                public void show(List<View> views) {
                    if (destroyed) {
                        return;
                    }
                    // The old banner leaves the container first, so a refresh swaps it instead of
                    // stacking views.
                    removeFromParent(adView);
                    adView = views.get(0);
                    container.addView(adView);
                    // Told on every refresh too, not only on the first load.
                    listener.onAdLoad(posId, BannerAd.this);
                }
            }.start(activity, width, height, 1);
        }

        /** Loads a fresh banner into the same container every given number of seconds. */
        public void setRefreshInterval(int seconds) {
            refreshSeconds = seconds;
            schedule();
        }

        public void schedule() {
            // Clearing first keeps at most one pending refresh, however often schedule or
            // setRefreshInterval is called.
            handler.removeCallbacks(refresh);
            if (!destroyed && refreshSeconds > 0) {
                // For example, 30 seconds posts refresh after 30000 ms.
                handler.postDelayed(refresh, refreshSeconds * 1000L);
            }
        }

        /**
         * A load still in flight may finish later, but its show returns at once because of the
         * flag.
         */
        public void destroy() {
            destroyed = true;
            handler.removeCallbacks(refresh);
            removeFromParent(adView);
            adView = null;
        }
    }

    /** Shows the ad in a CustomDialog on the activity's fragment manager; closing the ad dismisses it. */
    public void loadInterstitial(final FragmentActivity activity, String posId, float width, final InterstitialAdListener listener) {
        // Asks for one ad of the given width with height 0.
        new AdLoad("interstitial", posId, listener) {
            // Created in show; onClose assumes show has already run.
            CustomDialog dialog;

            @Override
            public void show(List<View> views) {
                // Only the first view is shown.
                dialog = CustomDialog.newInstance(views.get(0));
                dialog.setOnDismissListener(new CustomDialog.DismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismissal by any path, including the ad's own close, reports close and
                        // tells the listener.
                        closed();
                    }
                });
                // The listener hears of the load before the dialog is shown.
                listener.onAdLoad(posId);
                dialog.show(activity.getSupportFragmentManager(), "ad");
            }

            @Override
            public void onClose() {
                // Replaces the default close handling: dismissing fires the dismiss listener,
                // which calls closed, so close is reported once per dismissal.
                dialog.dismiss();
            }
        }.start(activity, width, 0, 1);
    }

    /**
     * Asks the network for count ads with height 0 and hands all loaded views back at once,
     * wrapped, for the caller to render.
     */
    public void loadNativeExpress(Activity activity, String posId, float width, int count, final NativeExpressAdListener listener) {
        new AdLoad("native_express", posId, listener) {
            @Override
            public void show(List<View> views) {
                List<NativeExpressAd> ads = new ArrayList<NativeExpressAd>();
                for (View view : views) {
                    ads.add(new NativeExpressAd(view));
                }
                // Unlike the banner, nothing is added to a container here; the caller places each
                // ad with render.
                listener.onAdLoad(ads);
            }
        }.start(activity, width, 0, count);
    }

    public static class NativeExpressAd {

        public final View view;

        public NativeExpressAd(View view) {
            this.view = view;
        }

        public void render(ViewGroup container) {
            // A View can have only one parent, so it is detached before being added, and rendering
            // it again moves it.
            removeFromParent(view);
            container.addView(view);
        }

        public void destroy() {
            removeFromParent(view);
        }
    }

    /**
     * Does nothing for a null view or for one without a parent.
     */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static class AdManagerHolder {

        /**
         * Created when the holder class is initialized, on the first getInstance call.
         */
        public static AdManager instance = new AdManager();

        public static AdManager getInstance() {
            return instance;
        }
    }

}
