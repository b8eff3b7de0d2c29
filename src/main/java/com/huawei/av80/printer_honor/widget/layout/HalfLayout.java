/*
 * Fixed geometry for view type 3, which is also LayoutManager's starting layout and its fallback
 * for unknown types: top 100, left 450, size 950 by 450, no offset.
 */
package com.huawei.av80.printer_honor.widget.layout;

public class HalfLayout extends ViewLayout {

    @Override
    public float getTop() {
        return 100;
    }

    @Override
    public float getLeft() {
        return 450;
    }

    @Override
    public float getWidth() {
        return 950;
    }

    @Override
    public float getHeight() {
        return 450;
    }

    @Override
    public float getOffsetX() {
        return 0;
    }

    @Override
    public float getOffsetY() {
        return 0;
    }
}
