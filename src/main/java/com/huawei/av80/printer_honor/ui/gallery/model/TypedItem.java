/*
 * Media entry tagged with an integer bucket id; its size starts at zero and its count at one.
 */
package com.huawei.av80.printer_honor.ui.gallery.model;

public class TypedItem extends MediaItem {
    public int count = 1;

    public int bucketId;

    public TypedItem(String path, String name, String mimeType, int bucketId) {
        super(path, name, mimeType, 0);
        this.bucketId = bucketId;
    }
}
