/*
 * Starts the Cordova web layer and records a tapped push's target in Constant, for the IM login to
 * read later. It handles both a cold start and a tap that arrives while the activity already
 * exists.
 */
package com.pj.icmp.online;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alrovan.icmp.demo.huanxinutil.Constant;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: the Cordova activity that loads the web layer named by config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The push target is recorded before loadUrl, so the flags are set before the web layer
        // starts.
        handlePushUri(getIntent());
        loadUrl(launchUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tap that arrives while the activity is running comes here instead of through onCreate.
        handlePushUri(intent);
    }

    /** A tapped chat push (XiaomiPushReceiver.toChat's "uri") opens that chat after the IM login (ImLoginPlugin.handlePush). */
    private void handlePushUri(Intent intent) {
        String uri = intent.getStringExtra("uri");
        // An empty or missing uri leaves any earlier flags unchanged.
        if (!TextUtils.isEmpty(uri)) {
            Constant.uri = uri;
            Constant.push = true;
        }
    }
}
