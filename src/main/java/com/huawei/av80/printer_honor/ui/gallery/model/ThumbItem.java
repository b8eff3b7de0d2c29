/*
 * Adds a second path for a thumbnail, kept beside the full item's path inherited from the base
 * holder.
 */
package com.huawei.av80.printer_honor.ui.gallery.model;

public class ThumbItem extends MediaItem {
    public String thumbnailPath;

    public ThumbItem(String path, String name, String mimeType, long size, String thumbnailPath) {
        super(path, name, mimeType, size);
        this.thumbnailPath = thumbnailPath;
    }
}
