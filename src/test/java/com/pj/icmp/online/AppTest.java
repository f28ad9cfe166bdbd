package com.pj.icmp.online;

import static org.junit.Assert.fail;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Boots the app as it starts (MainActivity with config.xml) and calls plugins as cordova.exec does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected CordovaWebView webView;

    @Before
    public void startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    /** The results a plugin sends back for one call. */
    public static class Calls extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

        Calls(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    /** service.action(rawArgs) through the plugin manager; the main thread runs until it answers. */
    protected Calls exec(String service, String action, String rawArgs) throws Exception {
        final Calls calls = new Calls(webView);
        if (!webView.getPluginManager().getPlugin(service).execute(action, rawArgs, calls)) {
            fail(service + "." + action + " is not an action");
        }
        ShadowLooper.idleMainLooper();
        return calls;
    }

    /** Runs the main thread until the condition holds (background threads post to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > until) fail("timed out");
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
