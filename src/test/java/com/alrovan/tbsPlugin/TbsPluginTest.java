/*
 * Robolectric tests for the tbsPlugin: the jump action must start WebActivity on the given URL,
 * and back there must walk the web view's history before finishing. TbsRefreshActivity shows a
 * progress bar while the X5 kernel loads and refuses back with a toast during the load. It must
 * always end in the same non-cancelable exit dialog, whether the kernel became loadable or failed
 * to install. Each test boots the app through AppTest, which supplies exec and waitFor.
 */
package com.alrovan.tbsPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.pj.icmp.online.AppTest;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TbsPluginTest extends AppTest {

    @Test
    public void jumpOpensThePathInWebActivityAndBackGoesThroughItsHistory() throws Exception {
        // The arguments are a raw JSON array string, the form cordova.exec passes; exec idles the
        // main looper, so the startActivity call is already recorded.
        exec("tbsPlugin", "jump", "[\"http://127.0.0.1/a.html\"]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        // The recorded intent is replayed into a real WebActivity, so its extras decide what the
        // web view loads.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebView view = web.findViewById(MResource.getIdByName(web, "id", "webView"));
        assertEquals("http://127.0.0.1/a.html", shadowOf(view).getLastLoadedUrl());
        // the page loaded, then a link on it was followed
        shadowOf(view).pushEntryToHistory("http://127.0.0.1/a.html");
        // With two history entries, the first back press must call goBack once and keep the
        // activity open; the second press must finish it.
        shadowOf(view).pushEntryToHistory("http://127.0.0.1/b.html");
        web.onBackPressed();
        assertFalse(web.isFinishing());
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    /**
     * Path shared by both kernel tests: it runs the main thread until the background load posts
     * its dialog, then checks the message and that back or an outside touch can't dismiss it.
     */
    private TbsRefreshActivity refresh() throws Exception {
        TbsRefreshActivity screen = Robolectric.buildActivity(TbsRefreshActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("插件加载成功 需要退出app", shadowOf(exit).getMessage().toString());
        assertFalse(shadowOf(exit).isCancelable());
        return screen;
    }

    @Test
    public void aKernelThatCannotLoadIsInstalledThenOnlyExitIsOffered() throws Exception {
        TbsRefreshActivity screen = refresh();
        assertTrue(QbSdk.canLoadX5(screen));
    }

    @Test
    public void aKernelThatFailsToInstallStillEndsAtTheExitDialog() throws Exception {
        // With no active network the kernel install fails, yet the same exit dialog must appear;
        // only the canLoadX5 result differs.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TbsRefreshActivity screen = refresh();
        assertFalse(QbSdk.canLoadX5(screen));
    }

    @Test
    public void backWhileTheKernelLoadsAsksToWait() throws Exception {
        TbsRefreshActivity screen = Robolectric.buildActivity(TbsRefreshActivity.class).setup().get();
        // The id is resolved by resource name through MResource, the same lookup the plugin's
        // screens use.
        assertEquals(View.VISIBLE, screen.findViewById(MResource.getIdByName(screen, "id", "progressBar")).getVisibility());
        screen.onBackPressed();
        assertEquals("请等待插件加载", ShadowToast.getTextOfLatestToast());
        // A toast and no dialog show that back neither closed the screen nor skipped ahead to the
        // exit prompt.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // the kernel load ends here, not in the next test (its dialog would show there)
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }
}
