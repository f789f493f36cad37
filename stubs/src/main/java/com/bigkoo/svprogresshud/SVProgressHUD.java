/* Stand-in for SVProgressHUD (com.bigkoo.svprogresshud): a small progress HUD, a dialog with a
 * spinner and the status text, built in code. The error HUD hides itself after a moment. */
package com.bigkoo.svprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {
    public enum SVProgressHUDMaskType {
        Black, BlackCancel
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView statusText;
    private final Runnable dismissAction = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public SVProgressHUD(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(48, 48, 48, 48);
        box.setBackgroundColor(0xCC000000);
        progressBar = new ProgressBar(context);
        statusText = new TextView(context);
        statusText.setTextColor(Color.WHITE);
        box.addView(progressBar);
        box.addView(statusText);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
        show(status, maskType, true);
    }

    /**
     * Shows only the text with the spinner hidden, while the library draws its error image.
     */
    public void showErrorWithStatus(String status, SVProgressHUDMaskType maskType) {
        show(status, maskType, false);
        handler.postDelayed(dismissAction, 1500);
    }

    private void show(String status, SVProgressHUDMaskType maskType, boolean busy) {
        handler.removeCallbacks(dismissAction);
        progressBar.setVisibility(busy ? ProgressBar.VISIBLE : ProgressBar.GONE);
        statusText.setText(status);
        // BlackCancel lets a tap outside or Back hide the HUD; Black does not.
        dialog.setCancelable(maskType == SVProgressHUDMaskType.BlackCancel);
        dialog.setCanceledOnTouchOutside(maskType == SVProgressHUDMaskType.BlackCancel);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Same as dismiss() in this stub; in the library dismiss() animates out and this one hides at
     * once.
     */
    public void dismissImmediately() {
        dialog.dismiss();
    }
}
