/*
 * Stands in for the MotionViews sample library (team.uptech.motionviews), which no registry
 * serves: a bitmap on the canvas. At scale 1 the bitmap is fitted inside the canvas, keeping its
 * aspect ratio.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import team.uptech.motionviews.viewmodel.Layer;

public class ImageEntity extends MotionEntity {

    private final Bitmap bitmap;
    private final float fitScale;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ImageEntity(Layer layer, Bitmap bitmap, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        this.bitmap = bitmap;
        fitScale = Math.min((float) canvasWidth / bitmap.getWidth(), (float) canvasHeight / bitmap.getHeight());
    }

    @Override
    protected float getWidth() {
        return bitmap.getWidth() * fitScale;
    }

    @Override
    protected float getHeight() {
        return bitmap.getHeight() * fitScale;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, new RectF(0, 0, getWidth(), getHeight()), paint);
    }

    @Override
    public void release() {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
