/*
 * Stands in for the MotionViews sample library (team.uptech.motionviews), which no registry
 * serves: where an entity sits on the canvas. x and y place its top left corner as fractions of
 * the canvas width and height at scale 1; scale resizes it about its centre.
 */
package team.uptech.motionviews.viewmodel;

/**
 * The library's layers can also be rotated; this one keeps no rotation, so its entities are always
 * drawn upright.
 */
public class Layer {

    private float x;
    private float y;
    private float scale = 1f;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
