/*
 * Checks that the activity and Cordova WebView prepared by AppTest show the bundled index page,
 * and that every plugin entry parsed from the app's config.xml resolves to a loaded plugin.
 */
package com.pj.icmp.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void mainActivityLoadsIndexAndEveryPlugin() {
        WebView view = (WebView) webView.getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        assertTrue(parser.getPluginEntries().size() > 0);
        for (PluginEntry entry : parser.getPluginEntries()) {
            // The service name is the failure message, so a missing plugin is named in the report.
            assertNotNull(entry.service, webView.getPluginManager().getPlugin(entry.service));
        }
    }
}
