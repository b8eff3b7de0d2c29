package com.huawei.av80.printer_honor.ui.gallery.model;

public class TypedItem extends MediaItem {
    public int version = 0x1;

    public int type;

    /**
     * Size is always stored as 0 here; callers cannot pass one.
     */
    public TypedItem(String path, String name, String mimeType, int type) {
        super(path, name, mimeType, 0);
        this.type = type;
    }
}
