/*
 * Stands in for the MotionViews sample library (team.uptech.motionviews), which no registry
 * serves: a view that draws its entities in list order, later ones over earlier ones, and can
 * export them as a bitmap.
 */
package team.uptech.motionviews.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import team.uptech.motionviews.widget.entity.MotionEntity;

/**
 * The library's MotionView responds to touch gestures on its entities; this one has no touch
 * handling, so its entities move only when code changes their layers.
 */
public class MotionView extends View {

    private final List<MotionEntity> entities = new ArrayList<>();

    public MotionView(Context context) {
        super(context);
    }

    /**
     * The live list: replacing an element replaces what is drawn at that depth.
     */
    public List<MotionEntity> getEntities() {
        return entities;
    }

    public void addEntity(MotionEntity entity) {
        entities.add(entity);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (MotionEntity entity : entities) {
            entity.draw(canvas);
        }
    }

    /**
     * The entities drawn at the view's size.
     */
    public Bitmap getThumbnailImage() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (MotionEntity entity : entities) {
            entity.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Releases the entities' bitmaps and removes them.
     */
    public void release() {
        for (MotionEntity entity : entities) {
            entity.release();
        }
        entities.clear();
    }
}
