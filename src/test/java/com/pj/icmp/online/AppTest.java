/*
 * Base class for app-level Robolectric tests. Each test starts MainActivity as the app does, pulls
 * Cordova's web view out of CordovaActivity by reflection, and reports its page loaded. Subclasses
 * call plugins with exec, which goes through the plugin manager and collects the answers in a
 * Calls. They use waitFor to let work that background threads post to the main thread run. http
 * and inbox talk to a StubServer from outside the app, as another client would.
 */
package com.pj.icmp.online;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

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
        // appView is declared in CordovaActivity itself, so getDeclaredField must be called on
        // that class and not on MainActivity; a renamed field makes every test fail during setup.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        // the host's web view loads no page: report index.html loaded, as the phone's would (else Cordova's 20 s
        // load timeout shows its error dialog, in whichever test is running by then)
        WebView page = (WebView) webView.getView();
        // Cordova's last requested URL is reused, so the started and finished callbacks match the
        // load Cordova is waiting on.
        String url = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    /** The results a plugin sends back for one call. */
    public static class Calls extends CallbackContext {
        /**
         * The list is a copy-on-write list because plugins may answer from background threads
         * while the test thread reads it inside waitFor.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

        Calls(CordovaWebView webView) {
            // "test" is only the callback id; answers never reach JavaScript, because
            // sendPluginResult is overridden to record them.
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            // Null until the first answer, which is what the waitFor conditions poll for; if a
            // plugin answers more than once, the latest answer is returned.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    /** service.action(rawArgs) through the plugin manager; the main thread runs until it answers. */
    protected Calls exec(String service, String action, String rawArgs) throws Exception {
        final Calls calls = new Calls(webView);
        // false means the plugin doesn't know the action, so the test fails at once rather than
        // waiting for an answer that will never come.
        if (!webView.getPluginManager().getPlugin(service).execute(action, rawArgs, calls)) {
            fail(service + "." + action + " is not an action");
        }
        // One idle runs only what the action already posted to the main thread; answers sent later
        // by background threads still need waitFor.
        ShadowLooper.idleMainLooper();
        return calls;
    }

    /** Runs the main thread until the condition holds (background threads post to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds; each round sleeps 10 ms, then idles the main looper, so
        // posted callbacks run before the condition is checked again.
        long until = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > until) fail("timed out");
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A request to the stub server as another user would make it; the answer's body. */
    public static String http(StubServer server, String method, String path, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        con.setRequestMethod(method);
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status codes of 400 and above, HttpURLConnection's getInputStream throws, so the
        // error stream is read; if it is null, the loop below returns an empty body.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The body is copied byte by byte until read returns -1, then decoded as UTF-8.
        for (int b; in != null && (b = in.read()) >= 0; ) buf.write(b);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** What reached that user (signed in elsewhere): the items of the user's inbox. */
    public static JSONArray inbox(StubServer server, String user) throws Exception {
        // The user signs in first to get a session, which the poll request must carry; the
        // returned array holds every item queued for that user.
        String session = new JSONObject(http(server, "POST", "/chat/login", "{\"username\":\"" + user + "\",\"password\":\"123456\"}")).getString("session");
        return new JSONArray(http(server, "GET", "/chat/poll?username=" + user + "&session=" + session, null));
    }
}
