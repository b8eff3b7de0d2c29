/*
 * Groups the player control calls and the playback callbacks. VideoSource holds a PlaybackListener
 * that PlayerController hands to each new VideoPlayer.
 */
package com.huawei.av80.printer_honor.widget.player;

/**
 * Playback control and listener interfaces.
 */
public interface PlaybackView {

    interface PlaybackControl {

        void setMode(int mode);

        void start();

        void pause();

        int getWidth();

        int getHeight();

        boolean isPlaying();
    }

    interface PlaybackListener {

        void onSourceChanged(PlaybackControl playbackControl);

        void onReady();

        void onStopped();
    }
}
