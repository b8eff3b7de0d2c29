/*
 * One MediaPlayer is created on the first setDataSource, then reset and reused for every later
 * source. release frees it, and the next setDataSource builds a new one. Each source is given its
 * data, surface, looping and volume before prepareAsync, and the prepared callback starts
 * playback. The PlaybackControl methods act on the current MediaPlayer, so they need a source that
 * has been set and not yet released. Only isPlaying also answers, with false, when there is none.
 */
package com.huawei.av80.printer_honor.widget.ability.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.huawei.av80.printer_honor.widget.player.PlaybackView;

import java.io.File;
import java.io.IOException;

/**
 * Plays video files on a Surface with MediaPlayer. It hands itself to the playback listener as the
 * control of each new source, and tells it when playback starts and when it stops.
 */
public class VideoPlayer implements PlaybackView.PlaybackControl {

    public interface ErrorListener {
        void onError(int what, int extra);
    }

    private final Context context;
    private final PlaybackView.PlaybackListener listener;
    /**
     * Fixed at construction and applied again to every new source.
     */
    private final boolean looping;
    private final boolean muted;
    private ErrorListener errorListener;
    /**
     * Null before the first source and after release.
     */
    private MediaPlayer mediaPlayer;

    public VideoPlayer(Context context, PlaybackView.PlaybackListener listener, boolean looping, boolean muted) {
        this.context = context;
        this.listener = listener;
        this.looping = looping;
        this.muted = muted;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Starts playing path on surface as soon as it is prepared; a file that cannot be opened
     * throws.
     */
    public void setDataSource(String path, Surface surface) throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // Playback starts before onReady is sent, so onReady means the video is already
            // playing.
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                if (listener != null) {
                    listener.onReady();
                }
            });
            // While looping is set, MediaPlayer reports no completion, so onStopped then comes
            // only from release.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (listener != null) {
                    listener.onStopped();
                }
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                if (errorListener != null) {
                    errorListener.onError(what, extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
        } else {
            // Puts a used player back in its idle state, which setDataSource requires.
            mediaPlayer.reset();
        }
        mediaPlayer.setDataSource(context, Uri.fromFile(new File(path)));
        mediaPlayer.setSurface(surface);
        mediaPlayer.setLooping(looping);
        mediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        if (listener != null) {
            // Sent before preparing, so the listener holds the control before onReady arrives.
            listener.onSourceChanged(this);
        }
        // Returns at once. A failure during preparation arrives later through the error listener,
        // not as an exception here.
        mediaPlayer.prepareAsync();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Cleared so that isPlaying reports false and the next setDataSource builds a fresh
            // player.
            mediaPlayer = null;
            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    /**
     * mode is a MediaPlayer video scaling mode.
     */
    @Override
    public void setMode(int mode) {
        mediaPlayer.setVideoScalingMode(mode);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
