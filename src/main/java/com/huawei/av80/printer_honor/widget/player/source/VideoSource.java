/*
 * Video request. PlayerController requires a non-empty path and passes looping, muted and
 * playerListener to VideoPlayer when creating it, while errorListener is applied on every play.
 */
package com.huawei.av80.printer_honor.widget.player.source;

import com.huawei.av80.printer_honor.widget.player.PlaybackView;
import com.huawei.av80.printer_honor.widget.ability.player.VideoPlayer;

public class VideoSource extends MediaSource {

    public boolean looping = false;
    public boolean muted = false;
    public PlaybackView.PlaybackListener playerListener;
    public VideoPlayer.ErrorListener errorListener = null;

    public VideoSource(String path, boolean looping, boolean muted, PlaybackView.PlaybackListener playbackListener, VideoPlayer.ErrorListener errorListener) {
        // Type 1 routes this source to prepareVideo in PlayerController.play.
        super(1, path);
        this.looping = looping;
        this.muted = muted;
        this.playerListener = playbackListener;
        this.errorListener = errorListener;
    }
}
