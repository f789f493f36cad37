/*
 * Shows a toast from any thread: on the main thread it runs at once, and from any other thread the
 * same Runnable is posted to the main looper. sendMsg wraps what and a string into a Message for a
 * Handler.
 */
package com.evrenor.evrenor.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Toasts that may be asked for from any thread, and a short way to send a text to a Handler. */
public class ToastUtils {

    public static void normalToast(Context context, String text) {
        normalToast(context, text, false);
    }

    public static void normalToast(final Context context, final String text, final boolean isLong) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        // Toast needs a Looper thread, so work off the main thread is handed to the main looper
        // rather than shown in place.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void sendMsg(Handler handler, int what, String obj) {
        handler.sendMessage(AppUtils.getNormalMessage(what, obj));
    }
}
