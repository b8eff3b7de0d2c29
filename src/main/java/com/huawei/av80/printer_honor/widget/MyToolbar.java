package com.huawei.av80.printer_honor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * Toolbar that draws a light gray line along its bottom edge.
 */
public class MyToolbar extends Toolbar {
    private Paint borderPaint = new Paint();
    private Path borderPath = new Path();

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        borderPaint.setStrokeWidth(5f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.LTGRAY);

        // The 5 px stroke is centred on y = height, so only its upper half falls inside the view.
        // The line of an earlier layout goes first.
        borderPath.reset();
        borderPath.moveTo(0, getHeight());
        borderPath.lineTo(getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(borderPath, borderPaint);
    }
}
