/*
 * Finds its layout and view by name through MResource, so the activity works from the plugin
 * without the app's R class.
 */
package com.alrovan.tbsPlugin;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.smtt.sdk.WebView;

/**
 * Shows the page at the "path" extra in the X5 kernel's web view; back goes back in the page history, then closes.
 */
public class WebActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both names must exist in the app's resources; a missing name yields id 0, and no view
        // can be found by it.
        setContentView(MResource.getIdByName(this, "layout", "activity_web"));
        webView = findViewById(MResource.getIdByName(this, "id", "webView"));
        webView.loadUrl(getIntent().getStringExtra("path"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
