/*
 * When the recognition SDK reports a target, the video is copied into a local ar/Video folder
 * under rootDir and the decode listener gets the local path, unless the target was lost before the
 * copy finished.
 */
package com.huawei.av80.printer_honor.ui.ar.download;

import com.hiar.sdk.listener.RecognitionListener;
import com.hiar.sdk.listener.VideoDecodeListener;
import com.huawei.av80.printer_honor.util.Logger;

import java.io.File;

/**
 * 监听识别以及丢失。识别后拷贝视频并通知AR video player播放，
 * 丢失后不再通知。
 */
public class ArRecognitionListener implements RecognitionListener {
    private String rootDir;
    /**
     * Volatile because it is set in onLost and read in the copy callback on the worker thread.
     */
    private volatile boolean lost = false;

    public ArRecognitionListener(String rootDir) {
        this.rootDir = rootDir;
    }

    @Override
    public void onReco(String videoName, final VideoDecodeListener listener) {
        lost = false;
        File file = new File(this.rootDir + "/ar/Video/");
        if (!file.exists()) {
            boolean bResult = file.mkdirs();
            Logger.log("ARRecognitionListener", "mkdirs: " + bResult);
        }
        // File.toString drops the trailing slash, so a videoName ending in /clip.mp4 gives
        // rootDir/ar/Video/clip.mp4.
        String targetPath = file + videoName.
                substring(videoName.lastIndexOf("/"));

        ArFileCopier arFileCopier = new ArFileCopier(bResult -> {
            Logger.log("ARRecognitionListener", "bResult:" + bResult);
            if (!lost && bResult) {
                // 告诉 AR video player 开始播放视频。
                Logger.log("ARRecognitionListener", "OnComplete:" + targetPath);

                listener.OnComplete(videoName, targetPath);
            }
        });

        arFileCopier.copyFile(videoName, targetPath);
    }

    @Override
    public void onLost(String videoName) {
        Logger.log("ARRecognitionListener", "onLost:" + videoName);
        lost = true;
    }
}
