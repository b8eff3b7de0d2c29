/*
 * Mutable holder for one media entry's path, name, MIME type and byte size, all public and set
 * once by the constructor.
 */
package com.huawei.av80.printer_honor.ui.gallery.model;

public class MediaItem {
    public String path;

    public String name;

    public String mimeType;

    public long size;

    public MediaItem(String path, String name, String mimeType, long size) {
        this.path = path;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
    }
}
