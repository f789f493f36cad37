/* Stand-in for the hule update library's UpdateManager: shows the update dialog from the
 * AppUpdate's layout (views found by id name: tvUpdateTitle, tvUpdateContent, btnUpdate,
 * btnUpdateCancel); "update" downloads the file with HttpURLConnection into the app's external
 * Downloads dir and then opens it with an install intent. */
package com.open.hule.library.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.open.hule.library.entity.AppUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

    /** May be called from any thread (the app calls it from its network thread). */
    public void startUpdate(final Activity activity, final AppUpdate appUpdate) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity, appUpdate);
            }
        });
    }

    private void show(final Activity activity, final AppUpdate appUpdate) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(appUpdate.getUpdateResourceId(), null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        TextView title = view.findViewById(idOf(activity, "tvUpdateTitle"));
        final TextView content = view.findViewById(idOf(activity, "tvUpdateContent"));
        final View updateBtn = view.findViewById(idOf(activity, "btnUpdate"));
        View cancelBtn = view.findViewById(idOf(activity, "btnUpdateCancel"));
        title.setText(activity.getString(appUpdate.getUpdateTitle()) + " " + appUpdate.getNewVersionCode());
        content.setText(activity.getString(appUpdate.getUpdateContentTitle()) + "\n" + appUpdate.getUpdateInfo());
        cancelBtn.setVisibility(appUpdate.getForceUpdate() == 1 ? View.GONE : View.VISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateBtn.setEnabled(false);
                content.setText("下载中...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final File file = download(activity, appUpdate.getNewVersionUrl());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (file == null) {
                                    content.setText("下载失败");
                                    updateBtn.setEnabled(true);
                                    return;
                                }
                                dialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                        });
                    }
                }).start();
            }
        });
        dialog.show();
    }

    private static int idOf(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Returns the downloaded file, or null when the download failed. */
    private static File download(Activity activity, String url) {
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                Uri.parse(url).getLastPathSegment());
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
    }
}
