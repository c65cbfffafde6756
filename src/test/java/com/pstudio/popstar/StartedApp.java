package com.pstudio.popstar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.stub.AdBackend;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;

/**
 * The stand-in ad backend, started once and reached through the JVM's HTTP proxy setting, serving
 * the app a policy with two vendors and the shared ad config; and waits for what the app's start
 * fetches.
 */
public class StartedApp {

    public static final String APP_ID = "popstar";
    public static final String POLICY = json("{'units':{"
            + "'b1':{'vendors':[{'vendor':'alpha','weight':1,'adId':'a-b1'},{'vendor':'beta','weight':1,'adId':'b-b1'}]},"
            + "'i1':{'vendors':[{'vendor':'alpha','weight':1,'adId':'a-i1'},{'vendor':'beta','weight':1,'adId':'b-i1'}]},"
            + "'n1':{'vendors':[{'vendor':'alpha','weight':1,'adId':'a-n1'},{'vendor':'beta','weight':1,'adId':'b-n1'}]},"
            + "'f1':{'vendors':[{'vendor':'beta','weight':1},{'vendor':'alpha','weight':1,'adId':'a-f1'}]}},"
            + "'vendors':{'alpha':{},'beta':{}}}");
    public static final String CONFIG = json("{'host':{},'cd':{'a':[{'e':[40020],'t':5}],'b':[{'e':[40020],'t':10}]}}");

    private static AdBackend backend;

    /** Serves the policy and config; call it before the app starts. */
    public static AdBackend backend() throws IOException {
        if (backend == null) {
            backend = new AdBackend();
            backend.useAsProxy();
        }
        serve(APP_ID, "610200", POLICY);
        serve("ad", "610210", CONFIG);
        return backend;
    }

    public static void serve(String appId, String paramCode, String value) {
        Map<String, String> values = new HashMap<String, String>();
        values.put(paramCode, value);
        backend.params.put(appId, values);
    }

    public static String json(String quoted) {
        return quoted.replace('\'', '"');
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Waits until the app's start has handed it the policy. */
    public static void awaitPolicy() throws Exception {
        await(() -> !ShadowLog.getLogsForTag("App").isEmpty());
    }

    /** Waits for a report upload with that data code whose data holds each given JSON part. */
    public static void awaitReport(String dataCode, String... dataParts) throws Exception {
        await(() -> {
            for (Map<String, String> report : backend.reports) {
                boolean all = dataCode.equals(report.get("dataCode"));
                for (String part : dataParts) {
                    all &= report.get("data").contains(json(part));
                }
                if (all) {
                    return true;
                }
            }
            return false;
        });
    }

    /** What the screen with that tag logged, a line each. */
    public static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }
}
