/*
 * Builds a dialog docked at the bottom of the screen from the dialog_bottom_video layout. Its
 * album, files and exit views all report to the one listener the caller passes in, which must tell
 * them apart by view id. The dialog is returned without being shown.
 */
package com.evrenor.evrenor.tools.dialogView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrenor.evrenor.R;

public class ButtonDialogUtils {
    public static Dialog getBottomDialog(Context context, View.OnClickListener listener) {
        final Dialog bottomDialog = new Dialog(context, R.style.BottomDialogStyle);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_video, null);
        TextView txtPhoto = (TextView) contentView.findViewById(R.id.dialog_button_album);
        TextView txtFile = (TextView) contentView.findViewById(R.id.dialog_button_files);
        View quit_dialog = contentView.findViewById(R.id.dialog_button_exit);
        // None of these clicks dismiss the dialog by themselves; the listener has to call dismiss.
        quit_dialog.setOnClickListener(listener);
        txtPhoto.setOnClickListener(listener);
        txtFile.setOnClickListener(listener);
        bottomDialog.setContentView(contentView);
        Point outSize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The display size is read so the window can be stretched to the full screen width.
        windowManager.getDefaultDisplay().getSize(outSize);
        Window window = bottomDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = outSize.x;
        // The changed width takes effect only once the attributes are written back to the window.
        window.setAttributes(params);
        return bottomDialog;
    }

}
