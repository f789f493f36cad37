/* Stand-in for the VideoCompress transcoder (not rebuilt here): the "compressed" file is a copy of the
   source, made on a background thread; the listener hears start, then success or fail, on the main thread. */
package com.vincent.videocompressor;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class VideoCompress {
    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideoLow(final String srcPath, final String destPath, final CompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This stub copies the file unchanged and never calls onProgress, while the
                    // library re-encodes the video smaller and reports progress.
                    Files.copy(new File(srcPath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    main.post(listener::onSuccess);
                } catch (IOException e) {
                    main.post(listener::onFail);
                }
            }
        }).start();
    }
}
