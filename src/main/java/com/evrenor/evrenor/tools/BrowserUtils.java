/*
 * Opens a URL in an external app through a chooser, or shows a toast when nothing can handle it.
 */
package com.evrenor.evrenor.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class BrowserUtils {

    /**
     * 系统自带的浏览器
     */
    public static void startBrowser(Activity activity, String url) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);
        // resolveActivity is null when no installed activity accepts ACTION_VIEW for this URI;
        // checking first avoids the ActivityNotFoundException that startActivity would throw.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            Log.e("TbsReaderView", "componentName = " + intent.resolveActivity(activity.getPackageManager()).getClassName());
            activity.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            ToastUtils.normalToast(activity, "没有匹配的选项");
        }
    }
}
