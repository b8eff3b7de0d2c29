/*
 * Fixed geometry that LayoutManager uses for view type 5: top 145, left 480, size 480 by 200. It
 * has the only nonzero offset among these layouts, -85 vertically.
 */
package com.huawei.av80.printer_honor.widget.layout;

public class CompactLayout extends ViewLayout {

    @Override
    public float getTop() {
        return 145;
    }

    @Override
    public float getLeft() {
        return 480;
    }

    @Override
    public float getWidth() {
        return 480;
    }

    @Override
    public float getHeight() {
        return 200;
    }

    @Override
    public float getOffsetX() {
        return 0;
    }

    @Override
    public float getOffsetY() {
        return -85;
    }
}
