/*
 * Runs the app headlessly and drives it from standard input. It starts a local HTTP server and
 * MainActivity, reports the web view's page as loaded, then loops over command lines. Each line
 * acts on views, system services or the server's clock, or goes to a Cordova plugin as an exec
 * call. A stack of ActivityControllers mirrors the back stack. settle() advances the main looper
 * to real time, prints new toasts, dialogs and javascript: loads, opens started activities and
 * tears down finishing ones. JUnit runs the class so that the Robolectric runner provides the
 * Android environment.
 */
package com.pj.icmp.online.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.icmp.online.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start: runs the app in the host (Robolectric) as a phone would, with the stand-in back end on
 * loopback, and plays the web layer and the user from standard input. Not a test: start.sh runs it.
 *
 * Lines: {@code <Service> <action> <json-args>} (as cordova.exec), {@code tap <id>}, {@code type <id> <text>},
 * {@code button <text>}, {@code back}, {@code screen}, {@code wait <ms>}, {@code shot <file.png>}, {@code quit}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {

    /**
     * Exits with 0 only if run() finished without throwing; JUnit reports any exception from the
     * session as a failure.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Controllers of the open screens, bottom first. Index 0 is always the MainActivity whose
     * appView webView() reads, and settle() never removes it because its loop stops at 1.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Last known showing state of each dialog, keyed by identity. A dialog is reported each time
     * it goes from unseen or hidden to showing, not on every settle.
     */
    private final Map<Dialog, Boolean> seenDialogs = new IdentityHashMap<Dialog, Boolean>();
    /**
     * Number of toasts already printed; settle() prints only the entries of the shown-toast list
     * past this index.
     */
    private int seenToasts;
    /**
     * Wall-clock time up to which the main looper has been idled. Called 120 ms later, settle()
     * advances the looper by 120 ms.
     */
    private long clock = System.currentTimeMillis();
    /**
     * Last javascript: URL printed. The web view keeps returning it as its last loaded URL, so
     * without this the same call would be printed on every settle.
     */
    private String lastScript;

    @Test
    public void run() throws Exception {
        // Port, data file and files directory come from system properties, with defaults. stub.url
        // is set before MainActivity is built, so it is already present during the activity's
        // setup.
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 18080),
                new File(System.getProperty("stub.data", "stubs/server/data.txt")),
                new File(System.getProperty("stub.files", "target/stub-files")));
        System.setProperty("stub.url", server.baseUrl());
        // setup() takes the first screen through create, start and resume, making it visible
        // before anything is read from it.
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        say("started " + MainActivity.class.getName());
        // the host's web view loads no page: report index.html loaded, as the phone's would (else Cordova's load timeout fires)
        android.webkit.WebView page = (android.webkit.WebView) webView().getView();
        String url = webViewUrl();
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // Runs what the page callbacks posted and prints whatever toasts or dialogs came of
        // start-up before the first command is read.
        settle();

        // Standard input is read on its own thread. This lets the main loop keep settling the
        // looper while no line has arrived, since all app work must stay on this thread.
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    // End of input becomes a quit line, so a piped script that runs out ends the
                    // session and stops the server.
                    for (String line; (line = in.readLine()) != null; ) lines.put(line);
                    lines.put("quit");
                } catch (Exception e) {
                    // Any read failure also ends the session. add cannot block on this unbounded
                    // queue and throws no checked exception, unlike put.
                    lines.add("quit");
                }
            }
        });
        // Daemon, so a reader still blocked on input does not keep the JVM alive once the loop has
        // ended.
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // A 50 ms timeout rather than take(), so network replies and timers keep being printed
            // while no command arrives.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                settle();
                continue;
            }
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so scripts can carry comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            say("> " + line);
            // A failing command is printed and the session goes on. Throwable also catches
            // assertion errors and errors thrown by the app itself.
            try {
                command(line);
            } catch (Throwable e) {
                say("error: " + e);
            }
            // After every command the app runs for a settle period, 500 ms unless console.settle
            // says otherwise, so asynchronous effects are printed before the next line is handled.
            pause(Long.getLong("console.settle", 500));
        }
        // Reached only through a quit line, whether typed or produced by end of input or a read
        // error.
        server.stop();
    }

    /**
     * Commands that break out of the switch are followed by a settle and a print of the new top
     * screen. Those that return skip both.
     */
    private void command(String line) throws Exception {
        // Splits into at most three words: the command, its first argument, and the rest unsplit.
        // For example, "type et_name a b" gives type, et_name and "a b", so texts may contain
        // spaces.
        String[] w = line.split("\\s+", 3);
        // Taken before the command runs. The final print re-reads top(), since the command may
        // have opened or closed screens.
        Activity top = top();
        switch (w[0]) {
            case "tap":
                find(w[1]).performClick();
                break;
            // A missing text sets the field empty. Only TextView subclasses can take text, and any
            // other view throws a ClassCastException, which the loop prints.
            case "type":
                ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "button":
                // Takes everything after the word, so dialog button labels may contain spaces.
                clickButton(line.substring("button".length()).trim());
                break;
            case "back": // the back key, down and up, as the phone delivers it (a screen's onKeyDown sees it first)
                top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                break;
            case "screen":
                printScreen(top);
                // screen, wait and shot return at once: they only observe or pass time, so no
                // extra settle or screen print follows.
                return;
            case "wait":
                pause(Long.parseLong(w[1]));
                return;
            case "shot":
                shot(top, new File(w[1]));
                return;
            // part: push
            case "broadcast": { // broadcast <action> <json extras>: the push service (stand-in) sends the app a broadcast
                // The broadcast is limited to the app's own package, so only its receivers get it.
                Intent b = new Intent(w[1]).setPackage(top.getPackageName());
                org.json.JSONObject extras = new org.json.JSONObject(w.length > 2 ? w[2] : "{}");
                for (java.util.Iterator<String> k = extras.keys(); k.hasNext(); ) {
                    String key = k.next();
                    Object v = extras.get(key);
                    // Only ints and booleans keep their type; longs, doubles and nested JSON
                    // become strings. For example, {"n":5,"x":1.5} gives an int extra n=5 and a
                    // string extra x="1.5".
                    if (v instanceof Integer) b.putExtra(key, (Integer) v);
                    else if (v instanceof Boolean) b.putExtra(key, (Boolean) v);
                    else b.putExtra(key, String.valueOf(v)); // objects and arrays as their JSON text
                }
                top.getApplicationContext().sendBroadcast(b);
                return;
            }
            case "maker": // maker <name>: the phone's maker (Build.MANUFACTURER), which chooses the push service
                // Only code that reads Build.MANUFACTURER after this command sees the new value.
                org.robolectric.shadows.ShadowBuild.setManufacturer(w[1]);
                return;
            case "notification": { // notification [tap]: lists the posted notifications and the launcher badge; tap: taps the newest
                android.app.NotificationManager nm = (android.app.NotificationManager) top.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                List<android.app.Notification> posted = shadowOf(nm).getAllNotifications();
                for (android.app.Notification n : posted) {
                    say("notification: " + n.extras.get(android.app.Notification.EXTRA_TITLE) + " / " + n.extras.get(android.app.Notification.EXTRA_TEXT) + " (number " + n.number + ")");
                }
                // Keeps the badge_count of the last badge update broadcast sent so far, or null if
                // there was none. The count defaults to 0 when the extra is missing.
                Integer badge = null;
                for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) badge = i.getIntExtra("badge_count", 0);
                }
                say("badge: " + badge);
                // The newest notification is the last in the posted list; sending its
                // contentIntent stands for tapping it. Tap on an empty list does nothing.
                if (w.length > 1 && w[1].equals("tap") && !posted.isEmpty()) posted.get(posted.size() - 1).contentIntent.send();
                return;
            }

            // part: clock
            case "gps": // gps on|off: the phone's GPS is switched on or off
                // Any word other than "on" switches the provider off.
                shadowOf((android.location.LocationManager) top.getSystemService(android.content.Context.LOCATION_SERVICE))
                        .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, w[1].equals("on"));
                return;
            case "location": { // location <latitude> <longitude>: the phone's GPS gets a fix there
                android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(w[1]));
                fix.setLongitude(Double.parseDouble(w[2]));
                // Accuracy is fixed at 5 m and the fix is stamped with the current time.
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                shadowOf((android.location.LocationManager) top.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
                return;
            }
            case "permission": // permission grant|refuse: the user answers the screen's permission request;
                // permission settings on|off: whether the app may change system settings
                if (w[1].equals("settings")) {
                    // The settings form only sets the WRITE_SETTINGS app op, ERRORED when not
                    // "on", and makes no result callback.
                    shadowOf((android.app.AppOpsManager) top.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                            android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), top.getPackageName(),
                            w[2].equals("on") ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
                    return;
                }
                // Answers the top screen's last request. Permissions are granted or denied on the
                // application first, so checkSelfPermission yields the answers passed to
                // onRequestPermissionsResult.
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
                if (asked == null) throw new IllegalStateException("no permission request");
                if (w[1].equals("grant")) shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
                else shadowOf(top.getApplication()).denyPermissions(asked.requestedPermissions);
                int[] answers = new int[asked.requestedPermissions.length];
                for (int i = 0; i < answers.length; i++) answers[i] = top.checkSelfPermission(asked.requestedPermissions[i]);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
                break;
            case "time": // time HH:mm|now: the time of day the back end judges clock-ins at
                // Sets the server handler's static clock. "time 09:10" freezes it at 09:10 today
                // in the local zone; "now" restores the running system clock.
                stubserver.ClockHandler.clock = w[1].equals("now") ? java.time.Clock.systemDefaultZone() : java.time.Clock.fixed(
                        java.time.LocalDate.now().atTime(java.time.LocalTime.parse(w[1])).atZone(java.time.ZoneId.systemDefault()).toInstant(),
                        java.time.ZoneId.systemDefault());
                return;

            // part: tbs
            case "start": // start <activity class>: opens a registered screen, as `am start` does
                // The class name is resolved against the top screen's package. open() only prints
                // the intent if the class is missing or is not an Activity.
                open(new Intent().setClassName(top, w[1]));
                return;
            case "network": // network off|on: the phone loses / gets back its (mobile) connection
                // "off" removes the active network. Any other word installs a connected mobile
                // network.
                shadowOf((android.net.ConnectivityManager) top.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(w[1].equals("off") ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                        android.net.NetworkInfo.State.CONNECTED));
                // Each registered callback is told separately that the network was lost or became
                // available.
                for (android.net.ConnectivityManager.NetworkCallback c : shadowOf((android.net.ConnectivityManager) top.getSystemService(
                        android.content.Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) { // requestNetwork's callbacks hear it too
                    // The same network handle, id 1, is used each time, so onLost and onAvailable
                    // refer to the same network.
                    if (w[1].equals("off")) c.onLost(org.robolectric.shadows.ShadowNetwork.newInstance(1));
                    else c.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(1));
                }
                return;

            // part: uhf

            // part: serial
            case "device": // device <file> <text>: the serial device sends text ("\n" ends a line) through the far end of its pseudo-terminal
                // The file is opened, written and closed for each command. A literal backslash-n
                // becomes a newline, so A\nB is written as two lines. Without text, w[2] is out of
                // bounds and the loop prints the error.
                try (FileOutputStream out = new FileOutputStream(w[1])) {
                    out.write(w[2].replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
                }
                return;

            // part: im
            case "grant": // grant | deny: the user answers the app's last permission request
            case "deny": {
                // Unlike permission, this always answers the bottom MainActivity's request,
                // whatever screen is on top.
                Activity main = screens.get(0).get();
                org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
                if (request == null) {
                    say("no permission request");
                    return;
                }
                int[] results = new int[request.requestedPermissions.length];
                // Granting leaves the results all zero, which is PERMISSION_GRANTED. Denying fills
                // them with PERMISSION_DENIED and leaves the application's grants as they were.
                if (w[0].equals("grant")) shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
                else java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
                // the answer of the system's permission screen (which also ends the pending request)
                org.robolectric.util.ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
                // Delivered straight to the activity; nothing else records that the request was
                // answered.
                main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            // chat screens
            case "item": { // item <list-id-name> <n>: taps the n-th row (from 0) of a list
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) find(w[1]);
                int n = Integer.parseInt(w[2]);
                // Children are indexed from the first visible row: with row 3 first shown, n=5 is
                // child 2. A row scrolled out of view gives null, and the adapter still gets a
                // click for position n.
                View row = list.getChildAt(n - list.getFirstVisiblePosition());
                // a row with its own click listener takes the tap, as on the phone
                if (row != null && row.hasOnClickListeners()) row.performClick();
                else list.performItemClick(row, n, list.getItemIdAtPosition(n));
                break;
            }
            // Only TextView subclasses take the editor action; other views make the cast fail,
            // which the loop prints.
            case "enter": // enter <id-name>: the keyboard's send key in a text field
                ((TextView) find(w[1])).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
                break;
            case "click": { // click <text>: clicks the shown view with that text (one without an id)
                // Searches only the top window, not dialogs, and matches the whole text exactly.
                // The first visible match in depth-first order is clicked.
                View v = findText(top.getWindow().getDecorView(), line.substring("click".length()).trim());
                if (v == null) throw new IllegalArgumentException("no view showing " + line.substring(6));
                v.performClick();
                break;
            }
            case "hold": // hold <id-name>: long-presses a view (e.g. a message)
                find(w[1]).performLongClick();
                break;
            // group screens
            case "tapat": { // tapat <id-name> <n>: clicks the n-th (from 0) shown view with that id, e.g. a cell of a grid or a row of a list
                List<View> shown = new ArrayList<View>();
                // The id is looked up only in the app's package. An unknown name gives 0, which no
                // view has, so the list stays empty and get() throws an out-of-range error,
                // printed by the loop.
                shownWithId(top.getWindow().getDecorView(), top.getResources().getIdentifier(w[1], "id", top.getPackageName()), shown);
                shown.get(Integer.parseInt(w[2])).performClick();
                break;
            }

            default:
                // Any other first word names a plugin service. A missing action becomes empty, and
                // missing args become an empty JSON array.
                exec(w[0], w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "[]");
                return;
        }
        // No screen is printed if the screen the command acted on is finishing; settle has then
        // already removed it.
        settle();
        if (!top.isFinishing()) printScreen(top());
    }

    /** Hands the call to the plugin through the plugin manager, as cordova.exec does, printing each result. */
    private void exec(final String service, final String action, String rawArgs) throws Exception {
        // Args may be given without brackets: "a",1 is wrapped as ["a",1] so that execute receives
        // a JSON array text.
        if (!rawArgs.startsWith("[")) rawArgs = "[" + rawArgs + "]";
        CordovaWebView webView = webView();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        if (plugin == null) {
            say("no plugin " + service);
            return;
        }
        // The callback id is service.action. Results are printed instead of reaching JavaScript,
        // and a keep-callback result is printed each time it is sent.
        CallbackContext callback = new CallbackContext(service + "." + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                say("result " + getCallbackId() + ": " + PluginResult.StatusMessages[result.getStatus()]
                        + " " + result.getMessage() + (result.getKeepCallback() ? " (keep-callback)" : ""));
            }
        };
        // execute returning false means the plugin has no such action; nothing is sent through the
        // callback then.
        if (!plugin.execute(action, rawArgs, callback)) say("result " + service + "." + action + ": invalid action");
    }

    /**
     * Reads the bottom screen's appView by reflection. This requires screens[0] to be a
     * CordovaActivity; anything else throws from f.get.
     */
    private CordovaWebView webView() throws Exception {
        java.lang.reflect.Field f = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        return (CordovaWebView) f.get(screens.get(0).get());
    }

    /** The last URL the app's web view was told to load (a javascript: one is a call into the web layer). */
    private String webViewUrl() {
        try {
            // Any failure, such as a web view not yet created, yields null. settle treats null as
            // nothing to report.
            return shadowOf((android.webkit.WebView) webView().getView()).getLastLoadedUrl();
        } catch (Exception e) {
            return null;
        }
    }

    /** Lets background work go on for that long, running the main thread as it goes. */
    private void pause(long millis) throws InterruptedException {
        // Settles at least once even for 0 ms. The 20 ms sleeps let background threads progress
        // between looper runs, so 500 ms gives about 25 settles.
        long until = System.currentTimeMillis() + millis;
        do {
            settle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < until);
    }

    /** Runs what is due on the main thread (the clock follows real time), then reports what changed. */
    private void settle() {
        long now = System.currentTimeMillis();
        // Idles the main looper by the real time elapsed since the last settle, so posted delays
        // fire on the wall-clock schedule. max guards against the clock stepping back.
        ShadowLooper.shadowMainLooper().idleFor(Math.max(0, now - clock), TimeUnit.MILLISECONDS);
        clock = now;
        Application app = RuntimeEnvironment.getApplication();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // A toast with its own view is printed as that view's visible texts. Otherwise the text of
        // the latest toast is printed.
        for (; seenToasts < toasts.size(); seenToasts++) {
            View v = toasts.get(seenToasts).getView();
            say("toast: " + (v != null ? texts(v) : org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        }
        // Every dialog shown so far is checked. put stores the current state and returns the
        // previous one, so each hidden-to-showing change is printed once.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            boolean showing = d.isShowing();
            Boolean was = seenDialogs.put(d, showing);
            if (showing && !Boolean.TRUE.equals(was)) say("dialog: " + texts(d.getWindow().getDecorView()));
        }
        String js = webViewUrl();
        // Only javascript: URLs are reported, with the scheme stripped, since they are calls into
        // the web layer.
        if (js != null && js.startsWith("javascript:") && !js.equals(lastScript)) say("js: " + (lastScript = js).substring("javascript:".length()));
        // Drains every activity the app started since the last settle, opening them in order, so
        // several screens may be pushed at once.
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) open(started);
        // Walks from the top down and stops above index 0. A removal then cannot shift indices
        // still to be visited, and the main screen is never closed here.
        for (int i = screens.size() - 1; i > 0; i--) {
            if (screens.get(i).get().isFinishing()) {
                Activity closed = screens.get(i).get();
                say("closed " + closed.getClass().getName());
                // Drives the screen through pause, stop and destroy before dropping it, so its
                // teardown callbacks run.
                screens.remove(i).pause().stop().destroy();
                // receiveResult throwing RuntimeException is taken to mean there is no result for
                // the screen below, and is ignored.
                try { // a screen started for a result hands it to the one below
                    shadowOf(screens.get(i - 1).get()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
                } catch (RuntimeException notForResult) {
                }
                // Only if the removed screen was on top is the one below resumed. A finishing
                // screen lower down leaves the top screen as it was.
                if (i == screens.size()) screens.get(i - 1).resume();
            }
        }
    }

    /**
     * Pushes a new screen for an explicit intent to an activity class; any other intent is only
     * printed.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        // Implicit intents, unknown classes and non-activity components end in the printed
        // "intent:" line, with the MIME type when one is set.
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        Class<?> type = null;
        try {
            if (cls != null) type = Class.forName(cls);
        } catch (ClassNotFoundException ignored) {
        }
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            say("intent: " + intent + (intent.getType() != null ? " type=" + intent.getType() : ""));
            return;
        }
        if (type == top().getClass() && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) { // single top: the screen on top gets the intent
            // Pause, newIntent and resume give the top screen the new intent without pushing a
            // second copy.
            say("new intent " + cls + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            ((ActivityController<Activity>) screens.get(screens.size() - 1)).pause().newIntent(intent).resume();
            return;
        }
        say("opened " + cls + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        // The old top is only paused, not stopped, before the new screen is set up on top of it.
        screens.get(screens.size() - 1).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<Activity>) type, intent).setup();
        screens.add(c);
        printScreen(c.get());
    }

    /**
     * Never empty, because screens[0] is never removed.
     */
    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    private void printScreen(Activity activity) {
        say("screen " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
    }

    /**
     * Resolves an id name to the view a user could touch, searching a showing dialog before the
     * top screen.
     */
    private View find(String idName) {
        Activity top = top();
        // Looks in the app's ids first, then in android's, so "message" can fall back to
        // android.R.id.message.
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        if (id == 0) id = top.getResources().getIdentifier(idName, "id", "android");
        // Only the most recently created dialog is searched, and only while it is showing;
        // otherwise the top screen's views are searched.
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        if (v == null) v = top.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on the screen");
        return v;
    }

    /**
     * Depth-first in child order, skipping hidden subtrees. The index used by tapat therefore
     * counts only views on show, in layout order.
     */
    private static void shownWithId(View v, int id, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownWithId(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /**
     * Needs a showing latest dialog; otherwise it throws before any search is made.
     */
    private void clickButton(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new IllegalStateException("no dialog showing");
        View b = findText(d.getWindow().getDecorView(), text);
        if (b == null) throw new IllegalArgumentException("no button " + text);
        b.performClick();
    }

    /**
     * Returns the first visible TextView, depth-first, whose full text equals the given one.
     * Buttons are TextViews, so they match too; anything inside a hidden parent is skipped.
     */
    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible texts under v, each with its view's id name. */
    private static String texts(View v) {
        // The builder starts every entry with a space; trim removes the leading one.
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString().trim();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Empty texts are listed only when the view has an id, so an empty field still shows
            // as its id followed by nothing.
            if (text.length() > 0 || v.getId() != View.NO_ID) {
                out.append(" [").append(idName(v)).append("] ").append(text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            // An id without a resource entry makes the lookup throw, and the number is printed
            // instead.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }

    /**
     * Draws the top window's decor view into a bitmap and writes it as PNG to the given file.
     */
    private static void shot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out has width or height 0; the minimum of 1 keeps createBitmap from
        // failing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        say("shot " + file.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * Synchronized and flushed after every line, so lines from the callback and the main loop come
     * out whole and without delay to a reading process.
     */
    private static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
