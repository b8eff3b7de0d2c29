/*
 * A lazily made singleton keeps the video and photo paths and the activity between screens.
 * setCompletionListener reads them on a new worker thread, registers the pair with HiARAPI, and
 * posts a result code back to the activity.
 */
package com.huawei.av80.printer_honor.ui.ar.arprint;

import android.app.Activity;

import com.hiar.sdk.HiARAPI;

import java.io.File;

/**
 * AR print: links the photo taken from a video to that video in the AR SDK, so that scanning the
 * printed photo plays the video. VideoChooseActivity sets the content, the print preview asks for
 * the result when the user prints.
 */
public class ArPrintTask {

    /**
     * The video of the AR content no longer exists.
     */
    private static final int RESULT_CONTENT_GONE = -2;
    private static final int RESULT_FAILED = -1;
    private static final int RESULT_OK = 0;

    private static ArPrintTask instance;

    private Activity activity;
    private String videoPath;
    private String imagePath;

    public static synchronized ArPrintTask getInstance() {
        if (instance == null) {
            instance = new ArPrintTask();
        }
        return instance;
    }

    /**
     * The video the user chose and the photo taken from it, which is what gets printed.
     */
    public void setContent(String videoPath, String imagePath) {
        this.videoPath = videoPath;
        this.imagePath = imagePath;
    }

    /**
     * The listener is called on this activity's main thread.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Prepares the AR content on a worker thread and reports RESULT_OK, RESULT_FAILED or
     * RESULT_CONTENT_GONE.
     */
    public void setCompletionListener(CompletionListener listener) {
        // setActivity must have been called first. The activity is taken here, while the paths are
        // read only when the thread runs.
        final Activity host = activity;
        new Thread(() -> {
            int result;
            // A missing or deleted video never reaches the SDK.
            if (videoPath == null || !new File(videoPath).exists()) {
                result = RESULT_CONTENT_GONE;
            } else {
                HiARAPI hiARAPI = HiARAPI.getInstance();
                // init runs before every addTarget, with the application context.
                hiARAPI.init(host.getApplicationContext());
                result = hiARAPI.addTarget(imagePath, videoPath) ? RESULT_OK : RESULT_FAILED;
            }
            // Each call starts its own thread and reports exactly once, on the UI thread.
            host.runOnUiThread(() -> listener.onComplete(result));
        }).start();
    }

    public interface CompletionListener {
        void onComplete(int result);
    }
}
