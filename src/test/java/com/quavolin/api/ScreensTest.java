/*
 * Robolectric tests that launch the three ad screens against the local backend and check their
 * views, logs and reports: banner placement, refresh and teardown, the interstitial dialog's
 * clicks, close and recreation, the native popup, and a failing vendor being reported and then
 * skipped. The manager is shared across tests, so each test first waits for the app's start to
 * hand over the policy and clears cool-downs.
 */
package com.quavolin.api;

import static com.pstudio.popstar.StartedApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.ads.AdManager;

import androidx.fragment.app.Fragment;

import com.pstudio.popstar.R;
import com.quavolin.widget.CustomDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Serves the default policy and config before any screen loads an ad.
        backend();
    }

    @Before
    public void awaitStart() throws Exception {
        awaitPolicy();
        AdManager.getInstance().coolDowns.clear();
    }

    /**
     * Runs every task queued on the main looper, where ad results are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w320dp-xhdpi")
    public void bannerShowsInContainerRefreshesAndGoesWithItsScreen() throws Exception {
        // The qualifiers w320dp at xhdpi, two pixels per dp, give a screen 640 pixels wide.
        ActivityController<BannerActivity> controller = Robolectric.buildActivity(BannerActivity.class).setup();
        ViewGroup container = controller.get().findViewById(R.id.container);
        // The banner arrives asynchronously; idling delivers it into the container.
        idle();
        View first = container.getChildAt(0);
        assertEquals(1, container.getChildCount());
        // 640 pixels less 16dp (32 pixels) of padding on each side.
        assertEquals(576, first.getLayoutParams().width);
        // The show is logged under the screen's tag and reported as data code 300008 for unit b1.
        assertTrue(logs("BannerActivity").contains("BannerAd onAdShow"));
        awaitReport("300008", "'i':'b1'", "'t':'banner'", "'c':2", "'m':'show'");

        // Thirty seconds of looper time run a refresh, which replaces the banner instead of adding
        // a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, container.getChildCount());
        assertNotSame(first, container.getChildAt(0));

        // Destroying the screen removes its banner, and 60 more seconds of looper time bring none
        // back.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, container.getChildCount());

        // Left before its banner arrives: the banner is not put into the gone screen.
        controller = Robolectric.buildActivity(BannerActivity.class).create();
        // The screen is created but never started, then destroyed, so idling delivers the banner
        // load to a screen that is gone.
        controller.destroy();
        idle();
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void interstitialShowsInCustomDialogThatCloses() throws Exception {
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class).setup();
        InterstitialActivity activity = controller.get();
        // Idling delivers the ad, which opens the dialog fragment tagged ad.
        idle();
        CustomDialog dialog = (CustomDialog) activity.getSupportFragmentManager().findFragmentByTag("ad");
        ViewGroup adContainer = dialog.getDialog().findViewById(R.id.ad_container);
        assertEquals(1, adContainer.getChildCount());
        // Back and outside touches don't dismiss the dialog; only the ad's close control ends it.
        assertFalse(dialog.isCancelable());
        // The dialog window spans the full screen width.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().width);
        assertTrue(logs("InterstitialActivity").contains("InterstitialAd onAdShow"));

        ViewGroup ad = (ViewGroup) adContainer.getChildAt(0);
        ad.performClick();
        assertTrue(logs("InterstitialActivity").contains("InterstitialAd onAdClick"));
        // The ad's Close control.
        ad.getChildAt(1).performClick();
        // Closing dismisses the fragment; idling runs the pending fragment transaction.
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ad"));
        assertTrue(logs("InterstitialActivity").contains("InterstitialAd onAdClose"));
        // A report with c 4 for unit i1 must reach the backend after the close.
        awaitReport("300008", "'i':'i1'", "'t':'interstitial'", "'c':4");

        // Recreated, as on rotation: the restored dialog, which lost its ad view, closes; the
        // new screen's own dialog holds its ad.
        controller = Robolectric.buildActivity(InterstitialActivity.class).setup();
        idle();
        // recreate destroys and rebuilds the screen, restoring the dialog fragment from saved
        // state.
        controller.recreate();
        idle();
        // Every dialog left, restored or new, must hold exactly one ad view.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            assertEquals(1, ((ViewGroup) ((CustomDialog) fragment).getDialog().findViewById(R.id.ad_container)).getChildCount());
        }

        // Left before its ad arrives: no dialog is shown on the gone screen.
        Robolectric.buildActivity(InterstitialActivity.class).create().destroy();
        // The ad is delivered to a destroyed screen; the test passes only if that raises nothing.
        idle();
    }

    @Test
    public void popupRendersNativeAdAndBanner() {
        ActivityController<NativeExpressPopupActivity> controller = Robolectric.buildActivity(NativeExpressPopupActivity.class).setup();
        idle();
        ViewGroup container = controller.get().findViewById(R.id.container);
        // The native ad fills container with one view, and banner_ad holds one banner.
        assertEquals(1, container.getChildCount());
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.banner_ad)).getChildCount());
        assertTrue(logs("NativeExpressPopupActivity").contains("NativeExpressAd onAdShow"));
        // The popup also shows an interstitial, logged under the same screen tag.
        assertTrue(logs("NativeExpressPopupActivity").contains("InterstitialAd onAdShow"));

        controller.pause().stop().destroy();
        // No idling is needed: destroying clears the native container at once.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void failedVendorIsReportedAndPassedOverByTheNextLoad() throws Exception {
        for (app.model.AdPolicy.VendorItem item : AdManager.getInstance().getVendorList("i1")) {
            if (item.getVendor().equals("beta")) {
                // With no ad id, beta's load for i1 fails with error 40020, as the assertions
                // below show.
                item.adId = null;
            }
        }
        // With this seed the first pick of two equal weights takes the second vendor, beta.
        AdManager.random.setSeed(0);
        Robolectric.setupActivity(InterstitialActivity.class);
        idle();
        // The failure reaches the screen's listener with code 40020.
        assertTrue(logs("InterstitialActivity").contains("InterstitialAd onError: code=40020"));
        // The load failure is reported as 300008 with e 40020 and c 5.
        awaitReport("300008", "'i':'i1'", "'v':'beta'", "'e':40020", "'c':5");
        // 40020 is in b's cool-down rule, so beta is also put to cool and reported under 300010.
        awaitReport("300010", "'i':'i1'", "'v':'beta'", "'c':40020");

        // The same seed would pick beta again, but beta is cooling, so alpha loads and shows.
        AdManager.random.setSeed(0);
        Robolectric.setupActivity(InterstitialActivity.class);
        idle();
        assertTrue(logs("InterstitialActivity").contains("InterstitialAd onAdShow"));
    }
}
