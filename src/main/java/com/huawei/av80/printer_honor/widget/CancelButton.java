/*
 * An image view that can switch to a drawn progress ring: a white X from four rotated spokes and a
 * circle split at the top into a white part and an accent-coloured rest. While percentage is -1 it
 * draws its image as usual; setImageResource and a ring reaching 360 degrees both return it to
 * that mode. onLayout sizes the strokes, centre and arc box from the view size, so the ring relies
 * on a layout having happened.
 */
package com.huawei.av80.printer_honor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CancelButton extends AppCompatImageView {
    private PointF center = new PointF();

    private Path tickPath = new Path();

    private Paint tickPaint = new Paint();
    private Paint arcPaint = new Paint();

    private RectF arcBounds = new RectF();

    /**
     * Ring angle in degrees, or -1 for normal image drawing; setPercentage stores 0 to 100 scaled
     * by 3.6.
     */
    private float percentage = -1;

    public CancelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Example: a 200 px wide view gets a 4 px stroke, and the arc box is inset 2 px so the
        // stroke stays inside the view.
        float strokeWidth = (float) getWidth() / 50f;

        float margin = strokeWidth / 2f;
        center.set(getWidth() / 2f, getHeight() / 2f);
        arcBounds.set(margin, margin, getWidth() - margin, getHeight() - margin);

        tickPaint.setColor(Color.WHITE);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(strokeWidth);

        arcPaint.setColor(Color.parseColor("#00B5E2"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);

        // This is one spoke from the centre, a quarter of the height long. onDraw rotates it to
        // 45, 135, 225 and 315 degrees to form an X. The spoke of an earlier layout goes first.
        tickPath.reset();
        tickPath.moveTo(center.x, center.y);
        tickPath.lineTo(center.x, center.y - (getHeight() / 4));
    }

    @Override
    public void setImageResource(int resId) {
        // Setting an image leaves ring mode so the new image is drawn.
        percentage = -1;
        super.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (percentage == -1) {
            super.onDraw(canvas);
        } else {
            canvas.save();
            // count is taken after the outer save; restoreToCount(count - 1) undoes that save as
            // well, leaving the canvas as it was.
            int count = canvas.getSaveCount();

            for (float rotation = 45f; rotation <= 315f; rotation += 90f) {
                // Each spoke gets its own save and restore so the rotations do not add up.
                canvas.save();
                canvas.rotate(rotation, center.x, center.y);
                canvas.drawPath(tickPath, tickPaint);
                canvas.restore();
            }

            canvas.restoreToCount(count - 1);

            // Both arcs start at 270 degrees, the top: the first sweep is white, the rest of the
            // circle is accent-coloured. Example: setPercentage(25) gives 90 degrees white and 270
            // coloured.
            canvas.drawArc(arcBounds, 270f, percentage, false, tickPaint);
            canvas.drawArc(arcBounds, 270f + percentage, 360f - percentage, false, arcPaint);

            // Only an exact 360 resets, so a full ring is drawn once and the next draw shows the
            // image again.
            if (percentage == 360f) percentage = -1;
        }
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage * 3.6f;
        invalidate();
    }
}
