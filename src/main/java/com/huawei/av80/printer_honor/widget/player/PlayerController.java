/*
 * Drives one media source at a time by type: 1 plays a VideoSource through VideoPlayer, 2 starts a
 * LiveSource through LivePlayer, and 3 decodes an ImageSource through ImageLoader. Each player is
 * created lazily and kept for later sources of the same type. When play gets a source whose type
 * differs from the current one, release tears all players down first. After dispatch, play marks
 * state 1 and records the source, whose type then drives the next comparison. setContext must be
 * called before a video or image is played, since both players are built with that context.
 */
package com.huawei.av80.printer_honor.widget.player;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.huawei.av80.printer_honor.widget.ability.AppLog;
import com.huawei.av80.printer_honor.widget.ability.ExifReader;
import com.huawei.av80.printer_honor.widget.ability.ImageInfo;
import com.huawei.av80.printer_honor.widget.ability.player.LivePlayer;
import com.huawei.av80.printer_honor.widget.ability.player.VideoPlayer;
import com.huawei.av80.printer_honor.widget.player.source.ImageSource;
import com.huawei.av80.printer_honor.widget.player.source.LiveSource;
import com.huawei.av80.printer_honor.widget.player.source.MediaSource;
import com.huawei.av80.printer_honor.widget.player.source.VideoSource;

import lombok.SneakyThrows;

public class PlayerController {

    private static final String TAG = PlayerController.class.getSimpleName();

    private Context context;

    /**
     * Set to 1 by play and to 2 by reset; it is 0 until either runs.
     */
    private int state = 0;

    private VideoPlayer videoPlayer;
    private LivePlayer livePlayer;
    private ImageLoader imageLoader;

    private MediaSource currentSource = null;
    /**
     * Only stored and returned here; play never reads it.
     */
    private MediaSource pendingSource = null;

    private static void log(String msg, int level) {
        AppLog.log(TAG, msg, level);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void play(final MediaSource source, final Surface surface, final int textureMaxSize) {

        // With no current source the current type is 0, so the first play of a typed source calls
        // release, which has nothing to tear down yet.
        if (source.type != getCurrentType()) {
            release();
        }

        switch (source.type) {
            case 1:
                prepareVideo((VideoSource) source, surface, context);
                break;
            case 2:
                LiveSource liveSource = (LiveSource) source;
                // started makes a second play of the same LiveSource leave the running player and
                // its config untouched. applyLiveConfig must follow startLive, since it needs the
                // player that startLive built.
                if (!liveSource.started) {
                    startLive(liveSource, surface);
                    liveSource.started = true;
                    applyLiveConfig(liveSource);
                }
                break;
            case 3:
                showImage((ImageSource) source, textureMaxSize);
                break;
            default:
                break;
        }

        setState(1);
        setCurrentSource(source);
    }

    private void setCurrentSource(MediaSource source) {
        currentSource = source;
    }

    public MediaSource getCurrentSource() {
        return currentSource;
    }

    /**
     * Needs a current source. The value matches the sourceId that an ImageLoader reports for that
     * source.
     */
    public int getCurrentSourceHash() {
        return currentSource.hashCode();
    }

    public void setPendingSource(MediaSource pendingSource) {
        this.pendingSource = pendingSource;
    }

    public MediaSource getPendingSource() {
        return pendingSource;
    }

    /**
     * Clears the source's type and path in place, so getCurrentType returns 0 afterwards and the
     * next typed play releases all players.
     */
    public void resetCurrent() {
        if (currentSource != null) {
            currentSource.clear();
        }
    }

    public int getCurrentType() {
        MediaSource currentSource = getCurrentSource();
        return currentSource == null ? 0 : currentSource.type;
    }

    public void reset() {
        release();
        setState(2);
    }

    /**
     * The image listener is detached before the worker stops, so the worker, which reads the
     * listener before each decode, starts no new report. Each player field is nulled so the next
     * play builds a fresh player.
     */
    public void release() {
        log("++++release+++++++++", Log.VERBOSE);
        if (livePlayer != null) {
            livePlayer.stop();
            livePlayer = null;
        }
        if (imageLoader != null) {
            imageLoader.setListener(null);
            imageLoader.stopWorker();
            imageLoader = null;
        }
        if (videoPlayer != null) {
            log("Release player", Log.DEBUG);
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    private void applyLiveConfig(LiveSource liveSource) {
        livePlayer.setPort(liveSource.port);
        livePlayer.setPlayer(liveSource.player, liveSource.scaleX, liveSource.scaleY);
    }

    /**
     * An existing LivePlayer is kept as is, so scale, port and config are read from the source
     * only when the player is first built.
     */
    private void startLive(LiveSource liveSource, Surface surface) {
        if(livePlayer == null) {
            Log.e(TAG,"livePlay++++");
            livePlayer = new LivePlayer();
            livePlayer.init(surface, liveSource.scaleX, liveSource.scaleY,liveSource.port);
            livePlayer.applyConfig(liveSource.liveConfig);
        }
    }

    @SneakyThrows
    private void prepareVideo(VideoSource videoSource, Surface surface, Context context) {
        Log.e(TAG,"@@@@@@@@@@@@videoPrepare++++");
        if (TextUtils.isEmpty(videoSource.path)) {
            throw new RuntimeException("Cannot begin playback: video path is empty");
        }
        // The player is reused across videos, so the listener, looping and muted flags of the
        // first source stay in force. Only the error listener and the data source change on each
        // call.
        if (videoPlayer == null) {
            videoPlayer = new VideoPlayer(context, videoSource.playerListener, videoSource.looping, videoSource.muted);
        }
        videoPlayer.setErrorListener(videoSource.errorListener);
        videoPlayer.setDataSource(videoSource.path, surface);
        // A key the file lacks keeps the source's value. @SneakyThrows lets checked exceptions
        // from these calls pass undeclared.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoSource.path);
            videoSource.rotation = readInt(mediaMetadataRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, videoSource.rotation);
            videoSource.scaleX = readInt(mediaMetadataRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, videoSource.scaleX);
            videoSource.scaleY = readInt(mediaMetadataRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, videoSource.scaleY);
        } finally {
            mediaMetadataRetriever.release();
        }
    }

    /**
     * Returns missing when the key is absent; a value that is not a number makes Integer.valueOf
     * throw NumberFormatException. Example: a rotation entry of "90" yields 90.
     */
    private static int readInt(MediaMetadataRetriever retriever, int key, int missing) {
        String value = retriever.extractMetadata(key);
        return value == null ? missing : Integer.valueOf(value);
    }

    private void showImage(ImageSource imageSource, int textureMaxSize) {
        // Runs before enqueue, which needs the loader to exist, and installs this source's
        // listener even on a reused loader.
        startImageLoading(imageSource.listener);
        // When loaded is set, the rotation and size already on the source are kept and only the
        // decode is queued.
        if (!imageSource.loaded) {
            int rotation = new ExifReader().readExifOrientation(imageSource.path);
            // A negative result from the EXIF read falls back to ImageInfo's orientation.
            if(rotation < 0) {
                rotation = ImageInfo.getOrientation(imageSource.path);
            }
            // Maps EXIF orientation codes to degrees; every other code, flips included, gives 0.
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    imageSource.rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    imageSource.rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    imageSource.rotation = 270;
                    break;
                default:
                    imageSource.rotation = 0;
                    break;
            }
            imageSource.scaleX = ImageInfo.getWidth(imageSource.path);
            imageSource.scaleY = ImageInfo.getHeight(imageSource.path);
        }
        imageLoader.enqueue(imageSource, textureMaxSize);
    }

    private void startImageLoading(ImageLoader.ImageListener listener) {
        Log.e(TAG,"MJPGPlay++++");
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context);
            imageLoader.startWorker();
        }
        imageLoader.setListener(listener);
    }
}
