/*
 * Hosts one interstitial ad and closes itself on a timer. onCreate starts the ad request and,
 * separately, a 6000 ms fallback close. When the ad shows, its callback schedules a 1500 ms close
 * on the same timer. Whichever task fires first ends the screen, and onDestroy cancels the timer
 * so pending tasks stop.
 */
package com.quavolin.api;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.quavolin.a.DisplayUtils;
import app.ads.AdManager;
import com.pstudio.popstar.R;

import java.util.Timer;
import java.util.TimerTask;

public class InterstitialActivity extends FragmentActivity {

    private static final String TAG = "InterstitialActivity";

    // Runs both finish timers; cancelled, with its thread, when the screen is destroyed.
    private final Timer mTimer = new Timer();


    private void loadInterstitialAd() {
        // Only the width goes to the interstitial request; no height is worked out here.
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
                // Closes this screen 1500 ms after the ad appears.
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
                // Errors are only logged, so when no ad arrives the 6000 ms task is what closes
                // the screen.
                Log.d(TAG, "InterstitialAd onError: code=" + code + ", message=" + message);
            }
        });
    }

    /**
     * Fallback close that does not depend on the ad. If the ad shows at 2000 ms the screen ends at
     * 3500 ms, but if it shows at 5000 ms this task ends it first, at 6000 ms.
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
        setContentView(R.layout.activity_interstitial);

        //load ads
        loadInterstitialAd();


        //safe check
        safeCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mTimer.cancel();
    }


}
