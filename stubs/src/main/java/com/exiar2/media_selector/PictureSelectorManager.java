/* Stand-in for the media_selector wrapper around PictureSelector: the options the app sets,
 * and showMediaSelect(), which opens PictureSelectorActivity (Android's document picker). */
package com.exiar2.media_selector;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.listener.OnResultCallbackListener;

public class PictureSelectorManager {
    public enum MediaContentType {
        ofImage, ofVideo
    }

    /** The selection in progress, read by PictureSelectorActivity. */
    static PictureSelectorManager pending;

    public int maxSelectNum = 1;
    public boolean isCropEnable;
    public int cropX = 1;
    public int cropY = 1;
    // The document picker offers no crop frame to change nor a camera button.
    public boolean isCropChangeEnable;
    public boolean isShowCaptrue;

    final Activity activity;
    final OnResultCallbackListener listener;
    MediaContentType contentType = MediaContentType.ofImage;

    public PictureSelectorManager(Activity activity, OnResultCallbackListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setContentType(MediaContentType contentType) {
        this.contentType = contentType;
    }

    public void showMediaSelect() {
        pending = this;
        activity.startActivity(new Intent(activity, PictureSelectorActivity.class));
    }
}
