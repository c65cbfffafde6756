/*
 * Robolectric tests of the AdManager singleton against the local backend that StartedApp serves
 * through the HTTP proxy: policy and config fetching and storage, fallbacks when a fetch fails,
 * loopback host checks, cool-downs, weighted picks and base-URL choice. Every test shares the
 * singleton, so each one first waits for the app's asynchronous start and clears cool-downs, and
 * afterwards serves the default params again.
 */
package app.ads;

import static com.pstudio.popstar.StartedApp.*;
import static org.junit.Assert.*;

import android.content.Context;

import androidx.core.util.Pair;

import app.model.AdPolicy;
import app.util.PrefsStore;

import com.mob.adsdk.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * One instance shared by every test, so state left by one test carries into the next; hence
     * the resets in awaitStart.
     */
    private final AdManager manager = AdManager.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Policies that fetchPolicy hands to its callback, in order; a null entry means no policy was
     * found.
     */
    private final List<AdPolicy> handedOn = new ArrayList<AdPolicy>();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Before
    public void awaitStart() throws Exception {
        // The app start fetches in the background, so wait for its policy log and its stored
        // config before reading the manager.
        awaitPolicy();
        await(() -> PrefsStore.get(context, "AdCommon", null) != null);
        // Cool-downs left by an earlier test would change which vendor pickVendor returns.
        manager.coolDowns.clear();
    }

    @After
    public void serveAgain() throws Exception {
        // Some tests replace or clear the served params; serving the defaults again keeps later
        // tests on the standard policy and config.
        backend();
    }

    /**
     * Returns the live entry, or null, so a test's edits to it reach pickVendor.
     */
    private AdPolicy.VendorItem vendor(String unitId, String vendor) {
        for (AdPolicy.VendorItem item : manager.getVendorList(unitId)) {
            if (item.getVendor().equals(vendor)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void startFetchesAndStoresPolicyAndConfigAndReportsInstall() throws Exception {
        // The policy served at start is in memory: unit b1's alpha entry carries ad id a-b1.
        assertEquals("a-b1", vendor("b1", "alpha").getAdId());
        // The fetched policy is also stored under a key made from the app id and the version.
        assertNotNull(PrefsStore.get(context, "AdPolicy-popstar-1.0", null));
        // Cool-down rules are keyed by vendor initial; CONFIG gives b one rule of 10 minutes.
        assertEquals(10, manager.config.getCd().get("b").get(0).getMinutes());
        // The install report, with data code 300000, carries isInstall 1 and the package name.
        awaitReport("300000", "'isInstall':1", "'p':'com.pstudio.popstar'");
        Map<String, String> install = backend().reports.get(0);
        assertEquals("popstar-key", install.get("appKey"));
        // The parameters that ApiConfig.init puts go with every request.
        assertEquals("android", install.get("osType"));
        assertEquals(APP_ID, install.get("appId"));
    }

    @Test
    public void failedFetchesFallBackToStoredPolicyThenStoredAndBundledConfig() throws Exception {
        // With no params served, every fetch gets errCode 1, so the manager must fall back to what
        // it stored.
        backend().params.clear();
        // Clearing the in-memory copies shows whether the fallback refills them.
        manager.policy = null;
        manager.config = null;
        manager.fetchPolicy(context, APP_ID, "1.0", handedOn::add);
        // This fetch also leads to config being set, so the wait covers both the callback and the
        // config.
        await(() -> handedOn.size() == 1 && manager.config != null);
        // The policy stored at start is handed on: n1's second vendor has ad id b-n1.
        assertEquals("b-n1", handedOn.get(0).getUnits().get("n1").getVendors().get(1).getAdId());
        // The config came from AdCommon in prefs, which held CONFIG with its empty host map.
        assertTrue(manager.config.getHost().isEmpty());

        // With no stored config left, fetchConfig falls back to the bundled config, whose host
        // list names alpha.
        PrefsStore.put(context, "AdCommon", null);
        manager.config = null;
        manager.fetchConfig(context, "1.0");
        await(() -> manager.config != null);
        assertEquals("ads.alpha.example", manager.config.getHost().get("alpha").get(0));

        // A stored policy serves only its own app version.
        manager.policy = null;
        // No policy is stored under version 2.0's key, so the callback receives null.
        manager.fetchPolicy(context, APP_ID, "2.0", handedOn::add);
        await(() -> handedOn.size() == 2);
        assertNull(handedOn.get(1));
    }

    @Test
    public void hostResolvingToLoopbackDropsItsVendorsAndIsReported() throws Exception {
        // Host lists are keyed by vendor-key prefix: alp covers alpha, and localhost resolves to
        // loopback.
        serve("ad", "610210", json("{'host':{'alp':['localhost']},'cd':{}}"));
        manager.fetchConfig(context, "1.0");
        // The host check runs in the background, so poll until alpha leaves the vendor map.
        await(() -> !manager.getVendors().containsKey("alpha"));
        // Only alpha's prefix was listed, so beta stays, and b1 keeps one of its two vendors.
        assertTrue(manager.getVendors().containsKey("beta"));
        assertEquals(1, manager.getVendorList("b1").size());
        awaitReport("300010", "'v':'alpha'", "'c':-9998", "'d':-1");
    }

    @Test
    public void listedErrorCoolsVendorDownForItsMinutesAndPickPassesItOver() throws Exception {
        AdPolicy.VendorItem alpha = vendor("b1", "alpha");
        AdPolicy.VendorItem beta = vendor("b1", "beta");
        // Error 7 is in no cool-down rule, so nothing is recorded.
        manager.markCoolDown("b1", beta, "b-b1", 7);
        assertTrue(manager.coolDowns.isEmpty());

        // 40020 is in b's 10-minute rule, so beta cools until now plus 600000 ms.
        manager.markCoolDown("b1", beta, "b-b1", 40020);
        // Some milliseconds pass after marking, so the remainder is just under 600000, and integer
        // division by 60000 gives 9.
        long minutesLeft = (manager.coolDowns.get(Pair.create("b1", "beta")) - System.currentTimeMillis()) / 60000;
        assertEquals(9, minutesLeft);
        // While beta cools, every pick goes to alpha whatever the random draw.
        for (int i = 0; i < 20; i++) {
            assertSame(alpha, manager.pickVendor(context, "banner", "b1"));
        }
        awaitReport("300010", "'v':'beta'", "'i':'b1'", "'t':'b-b1'", "'c':40020", "'d':10");

        // All cooling: the one whose cool-down ends first.
        manager.markCoolDown("b1", alpha, "a-b1", 40020);
        // Alpha's rule lasts 5 minutes against beta's 10, so alpha's cool-down ends first and
        // alpha is still picked.
        assertSame(alpha, manager.pickVendor(context, "banner", "b1"));
    }

    @Test
    public void weightsSteerThePick() {
        AdPolicy.VendorItem beta = vendor("b1", "beta");
        // Weight 0 gives beta no share, so alpha must win all 20 picks.
        beta.weight = 0;
        for (int i = 0; i < 20; i++) {
            assertEquals("alpha", manager.pickVendor(context, "banner", "b1").getVendor());
        }
        // With weights 1 and 3, beta expects 300 of 400 picks; the range 250 to 350 allows for
        // random spread.
        beta.weight = 3;
        int betaPicks = 0;
        for (int i = 0; i < 400; i++) {
            betaPicks += manager.pickVendor(context, "banner", "b1") == beta ? 1 : 0;
        }
        assertTrue(String.valueOf(betaPicks), betaPicks > 250 && betaPicks < 350);
        // A unit missing from the policy gives null.
        assertNull(manager.pickVendor(context, "banner", "none"));
    }

    @Test
    public void debugAndReleasePickTheirOwnBaseUrls() {
        ApiConfig apiConfig = new ApiConfig();
        // Debug uses the primary URL as both base and backup; release uses the secondary, backed
        // up by a different tertiary URL.
        apiConfig.init(context, new AppConfig(APP_ID, "key", true));
        assertEquals(apiConfig.primaryUrl, apiConfig.getBaseUrl());
        assertEquals(apiConfig.primaryUrl, apiConfig.getBackupUrl());
        apiConfig.init(context, new AppConfig(APP_ID, "key", false));
        assertEquals(apiConfig.secondaryUrl, apiConfig.getBaseUrl());
        assertEquals(apiConfig.tertiaryUrl, apiConfig.getBackupUrl());
        assertNotEquals(apiConfig.secondaryUrl, apiConfig.tertiaryUrl);
    }
}
