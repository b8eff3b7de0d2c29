/*
 * Fixed geometry that LayoutManager uses for view type 2: top 50, left 550, size 870 by 300, with
 * both offsets zero.
 */
package com.huawei.av80.printer_honor.widget.layout;

public class TallLayout extends ViewLayout {

    @Override
    public float getTop() {
        return 50;
    }

    @Override
    public float getLeft() {
        return 550;
    }

    @Override
    public float getWidth() {
        return 870;
    }

    @Override
    public float getHeight() {
        return 300;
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
