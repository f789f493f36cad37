/*
 * Controls the wifination video surface, recording and photo capture. The constructor starts with
 * drawing turned off. initFiles must run before recording or taking photos, because it creates the
 * picture and video folders that both methods use. recordVideo toggles recording according to a
 * local flag, and takePhoto saves a JPEG and then asks the media scanner to index it.
 */
package com.evrenor.evrenor.mooncar.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.joyhonest.wifination.JH_GLSurfaceView;
import com.joyhonest.wifination.wifination;
import com.evrenor.evrenor.mooncar.tools.FilesUtils;
import com.evrenor.evrenor.tools.ToastUtils;

import java.io.File;

public class VideoController {

    private String showPath;
    private File picPath;
    private File videoPath;
    // true = 正在录制
    private boolean currentRecordState = false;
    private Context context;
    private JH_GLSurfaceView videoView;
    // 文件工具类
    private FilesUtils filesUtils;
    // 文件保存参数，默认 = 0
    private int mediaDataSaveType = 0;

    public VideoController (Context context, JH_GLSurfaceView videoView ) {
        this.context = context;
        this.videoView = videoView;
        // Drawing starts off, so isPlaying reports false until playVideo(true) is called.
        videoView.bDraw = false;
    }

    public void initFiles () {
        try {
            filesUtils = new FilesUtils();
            // recordVideo and takePhoto build paths from these fields. On NoSdcardException the
            // fields stay unset and both report failure.
            picPath = filesUtils.createSDDir("TuXingWenHua/picture");
            videoPath = filesUtils.createSDDir("TuXingWenHua/video");
        } catch (FilesUtils.NoSdcardException e) {
            e.printStackTrace();
        }
    }

    // 是否正在播放视频
    public boolean isPlaying() {
        return videoView.bDraw;
    }

    // 播放视频 参数：true 播放， false 停止
    public void playVideo (boolean state) {
        // The draw flag and the visibility change together; GONE also removes the view from the
        // layout, not just from sight.
        if (state) {
            videoView.bDraw = true;
            videoView.setVisibility(View.VISIBLE);
        } else {
            videoView.bDraw = false;
            videoView.setVisibility(View.GONE);
        }
    }

    // 是否再录制中
    public boolean isRecording () {
        return currentRecordState;
    }

    /**
     * 录制接口：根据当前状态开始或停止录制
     */
    public void recordVideo () {
        // The flag is local and the native start or stop result is not checked, so it flips after
        // every start or stop. It stays unchanged only when the video folder is missing.
        if (currentRecordState) {
            wifination.naStopRecord_All();
            ToastUtils.normalToast(context, "录制完成");

        } else if (videoPath == null) {
            ToastUtils.normalToast(context, "录制失败了");
            return;
        } else {

            // The name is built from the current time in milliseconds, so recordings started in
            // different milliseconds get different files.
            String fileName = "video" + System.currentTimeMillis() + ".mp4";

            // mediaDataSaveType is passed through unchanged to both native calls and stays 0 in
            // this class.
            wifination.naStartRecord(videoPath.getPath() + File.separator + fileName, mediaDataSaveType);
            ToastUtils.normalToast(context, "开始录制");
        }
        currentRecordState = !currentRecordState;
    }

    // 拍照
    public void takePhoto () {
        // The photo is named from the current time in milliseconds, the same way as recordings.
        String fileName = "pic" + System.currentTimeMillis() + ".jpg";
        String filepath = picPath == null ? null : picPath.getPath() + File.separator + fileName;

        // A return of 0 is taken as success; without a picture folder it fails at once. The scan
        // broadcast makes the new file visible to media apps.
        if (filepath != null && wifination.naSnapPhoto(filepath, mediaDataSaveType) == 0) {

            Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(filepath));
            System.out.println("uri 地址：" + contentUri);
            scannerIntent.setData(contentUri);
            context.sendBroadcast(scannerIntent);
            ToastUtils.normalToast(context, "图片成功保存至: " + filepath, true);
        } else {
            ToastUtils.normalToast(context, "拍照失败了");
        }

    }

}
