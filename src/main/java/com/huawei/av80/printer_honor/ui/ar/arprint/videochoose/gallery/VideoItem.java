/*
 * Holds one MediaStore video row: display name, path, date and size go to MediaItem and the
 * duration is kept here.
 */
package com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.gallery;

import com.huawei.av80.printer_honor.ui.gallery.model.MediaItem;

public class VideoItem extends MediaItem {

    public long duration;

    VideoItem(String displayName, String path, String date, long size, long duration) {
        super(displayName, path, date, size);
        this.duration = duration;
    }

}
