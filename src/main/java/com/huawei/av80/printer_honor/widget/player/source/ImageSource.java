/*
 * Image request fields. When loaded is set, PlayerController skips reading orientation and size,
 * and it installs listener on ImageLoader before enqueueing.
 */
package com.huawei.av80.printer_honor.widget.player.source;

import com.huawei.av80.printer_honor.widget.player.ImageLoader;

public class ImageSource extends MediaSource {

    public boolean loaded;
    public ImageLoader.ImageListener listener;
    public ImageCallback callback;

    protected ImageSource() {
        super(0, null);
    }

    public interface ImageCallback {
        void onLoaded(String path, boolean success);
    }
}
