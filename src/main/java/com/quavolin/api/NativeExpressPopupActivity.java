/*
 * Shows a native express ad, a banner and an interstitial in one popup, then closes itself.
 * onCreate first starts a 6000 ms fallback close, then sets the layout and starts the three loads.
 * The native and interstitial show callbacks each schedule a 1500 ms close on the shared timer.
 * The native and banner load callbacks keep their ads in fields, and onDestroy releases both,
 * detaches the native container and cancels the timer.
 */
package com.quavolin.api;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.quavolin.a.DisplayUtils;
import app.ads.AdManager;
import com.pstudio.popstar.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NativeExpressPopupActivity extends FragmentActivity {

    private static final String TAG = "NativeExpressPopupActivity";

    /**
     * Where the native ad is rendered; set when the native load starts, and detached from its
     * parent when the kept native ad is destroyed.
     */
    private ViewGroup mAdContainer;
    /**
     * Both ad fields are set only by their load callbacks and cleared only by the destroy helpers,
     * so each is null until its ad loads.
     */
    private AdManager.BannerAd mBannerAd;
    private AdManager.NativeExpressAd mNativeExpressAd;
    // Runs the finish timers; cancelled, with its thread, when the popup is destroyed.
    private final Timer mTimer = new Timer();

    private void destroyBannerAd() {
        if(mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }
    }

    /**
     * The container is removed only when a native ad was kept; if none loaded, the container stays
     * in the layout.
     */
    private void destroyNativeExpressAd() {
        if(mNativeExpressAd != null) {
            mNativeExpressAd.destroy();
            mNativeExpressAd = null;
            if(mAdContainer != null && mAdContainer.getParent() != null) {
                ((ViewGroup) mAdContainer.getParent()).removeView(mAdContainer);
            }
        }
    }

    private void loadBannerAd() {
        // The banner goes in its own layout slot, apart from the native container, and gets a
        // 6.4:1 height, so 640 px wide gives 100 px tall.
        ViewGroup container = findViewById(R.id.banner_ad);
        float width = DisplayUtils.getScreenWidth(this) - getResources().getDimension(R.dimen.activity_content_padding) * 2;
        AdManager.getInstance().loadBanner(this, "b1",  container, width, width / 6.4f, new AdManager.BannerAdListener() {
            @Override
            public void onAdShow(String posId) {
                Log.d(TAG, "BannerAd onAdShow");
            }

            @Override
            public void onAdLoad(String posId, AdManager.BannerAd ad) {
                Log.d(TAG, "BannerAd onAdLoad");
                ad.setRefreshInterval(30);
                mBannerAd = ad;
            }

            @Override
            public void onAdClose(String posId) {
                Log.d(TAG, "BannerAd onAdClose");
            }

            @Override
            public void onAdClick(String posId) {
                Log.d(TAG, "BannerAd onAdClick");
            }

            @Override
            public void onError(String posId, int code, String message) {
                Log.d(TAG, "BannerAd onError: code=" + code + ", message=" + message);
            }
        });
    }

    private void loadInterstitialAd() {
        // Unlike the other two loads, the interstitial is given no container here.
        float width = DisplayUtils.getScreenWidth(this) - getResources().getDimension(R.dimen.activity_content_padding) * 2;
        AdManager.getInstance().loadInterstitial(this, "i1", width, new AdManager.InterstitialAdListener() {
            @Override
            public void onAdLoad(String posId) {
                Log.d(TAG, "InterstitialAd onAdLoad");
            }

            @Override
            public void onAdShow(String posId) {
                Log.d(TAG, "InterstitialAd onAdShow");
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        finish();
                    }
                };
                mTimer.schedule(timerTask, 1500);
            }

            @Override
            public void onAdClose(String posId) {
                Log.d(TAG, "InterstitialAd onAdClose");
            }

            @Override
            public void onAdClick(String posId) {
                Log.d(TAG, "InterstitialAd onAdClick");
            }

            @Override
            public void onError(String posId, int code, String message) {
                Log.d(TAG, "InterstitialAd onError: code=" + code + ", message=" + message);
            }
        });
    }


    private void loadNativeExpressAd() {
        // Looked up here rather than in onCreate, so this load must come after setContentView.
        mAdContainer = findViewById(com.mob.adsdk.R.id.container);
        float width = DisplayUtils.getScreenWidth(this) - getResources().getDimension(R.dimen.activity_content_padding) * 2;
        AdManager.getInstance().loadNativeExpress(this, "n1", width, 1, new AdManager.NativeExpressAdListener() {
            @Override
            public void onAdShow(String posId) {
                Log.d(TAG, "NativeExpressAd onAdShow");
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        finish();
                    }
                };
                mTimer.schedule(timerTask, 1500);
            }

            @Override
            public void onAdLoad(List<AdManager.NativeExpressAd> ads) {
                Log.d(TAG, "NativeExpressAd onAdLoad");
                // A later load replaces the kept ad, so the old one is destroyed first and two are
                // never held; the container is reused, not detached.
                if(mNativeExpressAd != null){
                    mNativeExpressAd.destroy();
                }
                // Only the first ad is used, so this callback relies on the list holding at least
                // one.
                mNativeExpressAd = ads.get(0);
                mNativeExpressAd.render(mAdContainer);
            }

            @Override
            public void onAdClose(String posId) {
                Log.d(TAG, "NativeExpressAd onAdClose");
            }

            @Override
            public void onAdClick(String posId) {
                Log.d(TAG, "NativeExpressAd onAdClick");
            }

            @Override
            public void onError(String posId, int code, String message) {
                Log.d(TAG, "NativeExpressAd onError: code=" + code + ", message=" + message);
            }
        });
    }

    /**
     * Scheduled before the layout and the loads, so the 6000 ms limit counts from creation even if
     * a load fails; load errors are only logged.
     */
    private void safeCheck() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        };
        mTimer.schedule(timerTask, 6000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //safe check
        safeCheck();

        setContentView(R.layout.activity_native_express_popup);

        //load ads
        loadNativeExpressAd();
        loadBannerAd();
        // The three loads run independently. Whichever native or interstitial ad shows first
        // schedules its own 1500 ms finish.
        loadInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ads are released before the timer is cancelled; any pending 1500 ms or 6000 ms close is
        // dropped once the popup is gone.
        destroyNativeExpressAd();
        destroyBannerAd();
        mTimer.cancel();
    }


}
