/*
 * Stands in for the MotionViews sample library (team.uptech.motionviews), which no registry
 * serves: the text style of a text layer. The size is a fraction of the canvas width.
 */
package team.uptech.motionviews.viewmodel;

import android.text.Layout;

public class Font {

    private int color;
    private String typeface;
    private float size;
    private Layout.Alignment alignment;
    /**
     * Width in pixels of a black outline drawn around the letters; 0 for none.
     */
    private int outlineWidth;

    public Font(int color, String typeface, float size, Layout.Alignment alignment, int outlineWidth) {
        this.color = color;
        this.typeface = typeface;
        this.size = size;
        this.alignment = alignment;
        this.outlineWidth = outlineWidth;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The font's name for FontProvider.
     */
    public String getTypeface() {
        return typeface;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }

    public int getOutlineWidth() {
        return outlineWidth;
    }
}
