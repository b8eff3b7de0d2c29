/*
 * Fixed geometry that LayoutManager uses for view type 6: top 100, left 950, a square of 950 by
 * 950, with both offsets zero.
 */
package com.huawei.av80.printer_honor.widget.layout;

public class WideLayout extends ViewLayout {

    @Override
    public float getTop() {
        return 100;
    }

    @Override
    public float getLeft() {
        return 950;
    }

    @Override
    public float getWidth() {
        return 950;
    }

    @Override
    public float getHeight() {
        return 950;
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
