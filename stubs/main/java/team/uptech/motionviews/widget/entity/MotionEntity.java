/*
 * Stands in for the MotionViews sample library (team.uptech.motionviews), which no registry
 * serves: something drawn on a MotionView, placed by its layer.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Canvas;
import android.graphics.PointF;

import team.uptech.motionviews.viewmodel.Layer;

public abstract class MotionEntity {

    protected final Layer layer;
    protected final int canvasWidth;
    protected final int canvasHeight;

    protected MotionEntity(Layer layer, int canvasWidth, int canvasHeight) {
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public Layer getLayer() {
        return layer;
    }

    /**
     * Size in canvas pixels at scale 1.
     */
    protected abstract float getWidth();

    protected abstract float getHeight();

    /**
     * Draws the entity at its own size with its top left corner at 0,0.
     */
    protected abstract void drawContent(Canvas canvas);

    /**
     * Moves the entity so that its centre is at point (canvas pixels). The layer's scale keeps
     * the centre where it is.
     */
    public void moveCenterTo(PointF point) {
        layer.setX((point.x - getWidth() / 2) / canvasWidth);
        layer.setY((point.y - getHeight() / 2) / canvasHeight);
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(layer.getX() * canvasWidth, layer.getY() * canvasHeight);
        canvas.scale(layer.getScale(), layer.getScale(), getWidth() / 2, getHeight() / 2);
        drawContent(canvas);
        canvas.restore();
    }

    public void release() {
    }
}
