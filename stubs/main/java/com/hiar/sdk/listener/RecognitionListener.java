package com.hiar.sdk.listener;

/*
 * Stand-in for the HiAR AR SDK's (com.hiar.sdk) recognition listener; see HiARAPI.
 * onReco gets the video that belongs to the recognised picture and the listener to hand the
 * local copy back to; onLost tells that the picture left the camera view.
 */
public interface RecognitionListener {
    void onReco(String videoName, VideoDecodeListener listener);

    void onLost(String videoName);
}
