package com.pstudio.popstar;

import static com.pstudio.popstar.StartedApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quavolin.api.BannerActivity;
import com.quavolin.api.InterstitialActivity;
import com.quavolin.api.NativeExpressPopupActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as Android starts it, under Robolectric: the App from the manifest starts the ad SDK
 * against the stand-in backend, then each screen is launched in turn and what its ad listeners
 * were told is printed. The README's start command runs it; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void run() throws Exception {
        awaitPolicy();
        launch(BannerActivity.class);
        launch(InterstitialActivity.class);
        launch(NativeExpressPopupActivity.class);
        System.out.println(backend().reports.size() + " reports reached the ad backend");
    }

    private static void launch(Class<? extends Activity> screen) {
        Robolectric.buildActivity(screen).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.print(logs(screen.getSimpleName()).replaceAll("(?m)^", screen.getSimpleName() + ": "));
    }
}
