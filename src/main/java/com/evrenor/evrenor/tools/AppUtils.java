/*
 * Stateless static helpers over a Context or Activity; each call reads package, resource or
 * display data afresh and nothing is cached. The md5 helper hashes text to lowercase hex.
 */
package com.evrenor.evrenor.tools;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Message;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no extra sections; the app's own package always exists, so
            // NameNotFoundException is rethrown unchecked.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static Message getNormalMessage(int what, Object obj) {
        // Builds a Message outside the pool with only what and obj set, ready to send through a
        // Handler.
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        return msg;
    }

    public static int Px2Dp(Context context, float px) {
        // Adding 0.5 before the int cast rounds to nearest: 75 px at density 1.5 gives 50.5 and so
        // 50, while 100 px at density 3 gives 33.83 and so 33.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int Dp2Px(Context context, float dp) {
        // Same rounding: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks up the platform's status_bar_height dimension by name; returns 0 when the resource
        // is absent.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /** The Activity behind a context, unwrapping ContextWrappers; null when there is none. */
    public static Activity findActivity(Context context) {
        // Walks the wrapper chain through getBaseContext; the first context that is not a
        // ContextWrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Screen size in pixels: x is the width, y the height. */
    public static Point getDeviceScreen(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** MD5 of the UTF-8 bytes, as lowercase hex. */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 and formatting with %02x give two digits per byte, so the
                // 16-byte digest becomes 32 characters; byte -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // A standard Java platform must provide MD5 and UTF-8, so these exceptions are
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
