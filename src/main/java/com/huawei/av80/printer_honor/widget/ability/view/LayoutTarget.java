/*
 * Three setters through which a layout places a view: position and offsets through setRect or its
 * animated form, and size through setSize. The first argument of setRect is top, then left.
 */
package com.huawei.av80.printer_honor.widget.ability.view;

/**
 * A view LayoutManager sizes and places.
 */
public interface LayoutTarget {

    void setRect(float top, float left, float offsetX, float offsetY);

    /**
     * Like setRect, moving there in an animation.
     */
    void setRectAnimated(float top, float left, float offsetX, float offsetY);

    void setSize(float width, float height);
}
