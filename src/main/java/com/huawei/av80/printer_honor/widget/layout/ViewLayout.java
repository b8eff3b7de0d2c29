/*
 * Subclasses supply six float getters and there are no setters, so a placement is only read
 * through this type.
 */
package com.huawei.av80.printer_honor.widget.layout;

/**
 * Size and place of the target in one view type, in pixels: top and left of its rect, its width
 * and height, and the offsets the rect is moved by.
 */
public abstract class ViewLayout {

    public abstract float getTop();

    public abstract float getLeft();

    public abstract float getWidth();

    public abstract float getHeight();

    public abstract float getOffsetX();

    public abstract float getOffsetY();
}
