/*
 * Draws COLORS as equal swatches across the width and maps a touch's x position to the same index.
 */
package com.huawei.av80.printer_honor.ui.editor.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour swatches; touching one reports its colour to the listener.
 */
public class UI_ColorPickerView extends View {

    /**
     * The order here is the order on screen, left to right.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800,
            Color.YELLOW, Color.GREEN, Color.BLUE, 0xFF9C27B0};
    /**
     * Gap around each swatch, so the view's background shows between them.
     */
    private static final int GAP = 4;

    private final Paint paint = new Paint();
    private OnColorChangeListener listener;

    public UI_ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) getWidth() / COLORS.length;
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            // With width 800 each slot is 100: swatch 2 spans 104 to 196, leaving 8 pixels between
            // neighbours.
            canvas.drawRect(i * width + GAP, GAP, (i + 1) * width - GAP, getHeight() - GAP, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same split as onDraw: x = 250 of 800 gives 2, Color.RED. Truncation toward zero maps x
        // slightly below 0 to 0.
        int index = (int) (event.getX() * COLORS.length / getWidth());
        if (listener != null && index >= 0 && index < COLORS.length) {
            listener.onColorChange(COLORS[index]);
        }
        // Every event is consumed, so a drag keeps reporting each swatch it passes.
        return true;
    }

    public interface OnColorChangeListener {
        void onColorChange(int color);
    }
}
