/*
 * A web view whose setRootView installs a chrome client for full-screen video. When the page
 * enters full screen, the video view is added to the given FrameLayout, shown, and the window is
 * set full screen. On exit the layout is emptied and hidden, and the flag is cleared. The two
 * constructors serve creation from code and from a layout.
 */
package com.evrenor.evrenor.tools.QWebviewGroup;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.WebView;

/** The app's web view; shows a page's full-screen video in a given FrameLayout. */
public class X5WebView extends WebView {

    public X5WebView(Context context) {
        super(context);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Full-screen video goes into videoLayout, with the activity's window full screen. */
    public void setRootView(final Activity activity, final FrameLayout videoLayout) {
        // Replaces any chrome client set before.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The video appears only through this layout, which is made visible here and
                // hidden again on exit.
                videoLayout.addView(view);
                videoLayout.setVisibility(View.VISIBLE);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public void onHideCustomView() {
                // removeAllViews also drops anything else in videoLayout, so the layout should
                // hold only the video.
                videoLayout.removeAllViews();
                videoLayout.setVisibility(View.GONE);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
    }
}
