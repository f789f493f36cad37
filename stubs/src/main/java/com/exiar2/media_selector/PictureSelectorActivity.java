/* Part of the media_selector stand-in: an invisible activity that asks Android's document
 * picker for images or videos, copies each chosen item into the cache dir (and, for crop, a
 * centre crop at cropX:cropY), then gives the LocalMedia list to the listener on the main
 * thread. Cancelling calls nothing. */
package com.exiar2.media_selector;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelectorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        PictureSelectorManager manager = PictureSelectorManager.pending;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(manager.contentType == PictureSelectorManager.MediaContentType.ofVideo ? "video/*" : "image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, manager.maxSelectNum > 1);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final PictureSelectorManager manager = PictureSelectorManager.pending;
        PictureSelectorManager.pending = null;
        finish();
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && i < manager.maxSelectNum; i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LocalMedia> result = new ArrayList<>();
                for (int i = 0; i < uris.size(); i++) {
                    try {
                        result.add(toLocalMedia(context, manager, uris.get(i), i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        manager.listener.onResult(result);
                    }
                });
            }
        }).start();
    }

    private static LocalMedia toLocalMedia(Context context, PictureSelectorManager manager, Uri uri, int index) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        String name = "media_" + System.currentTimeMillis() + "_" + index;
        File copy = new File(context.getCacheDir(), ext == null ? name : name + "." + ext);
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        LocalMedia media = new LocalMedia();
        media.setPath(uri.toString());
        media.setAndroidQToPath(copy.getPath());
        if (manager.isCropEnable) {
            Bitmap src;
            try (InputStream in = new FileInputStream(copy)) {
                src = BitmapFactory.decodeStream(in);
            }
            int w = src.getWidth();
            int h = src.getHeight();
            int cw = w;
            int ch = (int) ((long) w * manager.cropY / manager.cropX);
            if (ch > h) {
                ch = h;
                cw = (int) ((long) h * manager.cropX / manager.cropY);
            }
            Bitmap cut = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
            File cutFile = new File(context.getCacheDir(), name + "_cut.jpg");
            try (OutputStream out = new FileOutputStream(cutFile)) {
                cut.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            media.setCutPath(cutFile.getPath());
        }
        return media;
    }
}
