// Stand-in for the X5 browser SDK's WebView (com.tencent.smtt.sdk): hands on to the system WebView,
// keeping the pages a link opens inside the view, as the kernel's view does.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebViewClient;

/**
 * This stub is itself a system WebView, unlike the X5 SDK's WebView, which is a FrameLayout
 * holding the kernel's or the system's view.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient());
    }
}
