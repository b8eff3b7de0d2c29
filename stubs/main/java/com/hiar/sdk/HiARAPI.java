package com.hiar.sdk;

import android.content.Context;

import com.hiar.sdk.listener.ActivityLifeListener;
import com.hiar.sdk.listener.RecognitionListener;
import com.hiar.sdk.listener.VideoDecodeListener;

/*
 * Stand-in for the HiAR AR SDK (com.hiar.sdk), a vendor library that no registry serves.
 * It has no camera and recognises nothing by itself: recognition is driven from outside, e.g. by
 * a test. startScan opens a scan (its screen's life goes to the ActivityLifeListener); then
 * recognize(videoName) and lose(videoName) play what the SDK does when a picture comes into and
 * leaves view: they call the RecognitionListener, and the local video it hands back is the one
 * "played" (getPlayingVideo). finishScan closes the scan as the user leaving the screen would.
 */
public class HiARAPI {
    private static HiARAPI instance;

    private Context context;
    private ActivityLifeListener activityLifeListener;
    private RecognitionListener recoListener;
    private boolean scanning = false;
    private boolean showGuideDialog = false;
    private volatile String playingVideo;

    public static synchronized HiARAPI getInstance() {
        if (instance == null) {
            instance = new HiARAPI();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setActivityLifeListener(ActivityLifeListener listener) {
        activityLifeListener = listener;
    }

    public void setRecoListener(RecognitionListener listener) {
        recoListener = listener;
    }

    /**
     * Opens the scan. The key may be null; autoPlay is kept by the real SDK only; showGuideDialog
     * asks for the first-use guide on the scan screen.
     */
    public void startScan(String key, Context context, boolean autoPlay, boolean showGuideDialog) {
        if (this.context == null) {
            throw new IllegalStateException("HiARAPI.init was not called");
        }
        scanning = true;
        this.showGuideDialog = showGuideDialog;
        playingVideo = null;
        if (activityLifeListener != null) {
            activityLifeListener.onCreate();
            activityLifeListener.onStart();
            activityLifeListener.onResume();
        }
    }

    /**
     * A picture that belongs to videoName (a path) came into view.
     */
    public void recognize(String videoName) {
        if (scanning && recoListener != null) {
            recoListener.onReco(videoName, new VideoDecodeListener() {
                @Override
                public void OnComplete(String name, String localPath) {
                    if (scanning) {
                        playingVideo = localPath;
                    }
                }
            });
        }
    }

    /**
     * The picture of videoName left the view; its video stops.
     */
    public void lose(String videoName) {
        if (scanning && recoListener != null) {
            playingVideo = null;
            recoListener.onLost(videoName);
        }
    }

    /**
     * The user leaves the scan screen.
     */
    public void finishScan() {
        if (scanning) {
            scanning = false;
            playingVideo = null;
            if (activityLifeListener != null) {
                activityLifeListener.onPause();
                activityLifeListener.onStop();
                activityLifeListener.onDestory();
            }
        }
    }

    /**
     * Makes the picture at imagePath a target that brings up videoPath when it is recognised (the
     * real SDK uploads both to its cloud). False when either file is missing.
     */
    public boolean addTarget(String imagePath, String videoPath) {
        return imagePath != null && new java.io.File(imagePath).exists()
                && videoPath != null && new java.io.File(videoPath).exists();
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isShowingGuideDialog() {
        return scanning && showGuideDialog;
    }

    public String getPlayingVideo() {
        return playingVideo;
    }
}
