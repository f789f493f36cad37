/* Stand-in for the WeChat open SDK (sign-in/share/pay service, not rebuilt here): see openapi/WXAPIFactory. */
package com.tencent.mm.opensdk.utils;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
