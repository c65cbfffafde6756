/*
 * Shows one banner ad in this screen's container, sized when it loads to the screen width minus
 * padding. onCreate finds the container and then asks for the banner. The load callback keeps the
 * returned ad, and onDestroy releases it through the same helper, so the kept banner lasts no
 * longer than the screen.
 */
package com.quavolin.api;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.quavolin.a.DisplayUtils;
import app.ads.AdManager;
import com.pstudio.popstar.R;

public class BannerActivity extends AppCompatActivity {

    private static final String TAG = "BannerActivity";

    /**
     * Set only by the load callback; it stays null if the banner never loads, and the destroy
     * helper allows for that.
     */
    private AdManager.BannerAd mBannerAd;

    private ViewGroup mContainer;


    /**
     * Releases the kept banner and clears the field, so a second call does nothing.
     */
    private void destroyBannerAd() {
        if(mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }
    }

    private void loadBannerAd() {
        // Width is the screen width less the padding on both sides, in pixels. Height
        // keeps a 6.4:1 ratio, so a width of 640 gives a height of 100.
        float width = DisplayUtils.getScreenWidth(this) - getResources().getDimension(R.dimen.activity_content_padding) * 2;
        AdManager.getInstance().loadBanner(this, "b1",  mContainer, width, width / 6.4f, new AdManager.BannerAdListener() {
            @Override
            public void onAdShow(String posId) {
                Log.d(TAG, "BannerAd onAdShow");
            }

            @Override
            public void onAdLoad(String posId, AdManager.BannerAd ad) {
                Log.d(TAG, "BannerAd onAdLoad");
                ad.setRefreshInterval(30);
                // Keeping the ad here is what lets onDestroy release it; the other callbacks only
                // log.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_express_popup);

        // Must run after setContentView, because the container comes from that layout and is
        // handed to the banner load.
        mContainer = findViewById(com.mob.adsdk.R.id.container);

        destroyBannerAd();
        loadBannerAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyBannerAd();
    }

}
