/*
 * Holds one web view in a static field. instanceView builds it with JavaScript, DOM storage and
 * file access turned on, and getWebView returns it, or null until instanceView has run. Each call
 * to instanceView replaces the previous view.
 */
package com.evrenor.evrenor.tools.QWebviewGroup;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;

/** Creates the main screen's web view with the settings its page needs. */
public class WebHelper {

    private static X5WebView webView;

    public static void instanceView(Context context) {
        webView = new X5WebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
    }

    public static X5WebView getWebView() {
        return webView;
    }
}
