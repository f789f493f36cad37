/* Stand-in for the Tencent X5 browser engine (not rebuilt here): android.webkit.WebViewClient whose
   page callback names the X5 WebView. */
package com.tencent.smtt.sdk;

public class WebViewClient extends android.webkit.WebViewClient {
    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        if (view instanceof WebView) {
            onPageFinished((WebView) view, url);
        }
    }

    public void onPageFinished(WebView view, String url) {
    }
}
