/*
 * Live stream request. PlayerController reads port, scale and liveConfig when it first builds a
 * LivePlayer, and started stops the source from being set up again.
 */
package com.huawei.av80.printer_honor.widget.player.source;

import com.huawei.av80.printer_honor.widget.ability.ability.PlayerHandle;
import com.huawei.av80.printer_honor.widget.ability.player.LivePlayer;

public class LiveSource extends MediaSource {

    public int port;
    public LivePlayer.Config liveConfig;
    public PlayerHandle player;
    public ProgressListener callback;
    public boolean started;

    protected LiveSource() {
        super(0, null);
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }
}
