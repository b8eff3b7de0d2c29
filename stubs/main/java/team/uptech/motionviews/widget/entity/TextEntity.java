/*
 * Stands in for the MotionViews sample library (team.uptech.motionviews), which no registry
 * serves: a text on the canvas, laid out in a box as wide as a fraction of the canvas width and
 * drawn in its layer's font.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import team.uptech.motionviews.utils.FontProvider;
import team.uptech.motionviews.viewmodel.Font;
import team.uptech.motionviews.viewmodel.TextLayer;

public class TextEntity extends MotionEntity {

    private final FontProvider fontProvider;
    private float textWidth = 1f;

    public TextEntity(TextLayer textLayer, int canvasWidth, int canvasHeight, FontProvider fontProvider) {
        super(textLayer, canvasWidth, canvasHeight);
        this.fontProvider = fontProvider;
    }

    @Override
    public TextLayer getLayer() {
        return (TextLayer) layer;
    }

    /**
     * Width of the text box as a fraction of the canvas width; the text wraps inside it.
     */
    public void setTextWidth(float textWidth) {
        this.textWidth = textWidth;
    }

    private StaticLayout createLayout(TextPaint paint) {
        Font font = getLayer().getFont();
        paint.setTextSize(font.getSize() * canvasWidth);
        paint.setTypeface(fontProvider.getTypeface(font.getTypeface()));
        String text = getLayer().getText() == null ? "" : getLayer().getText();
        Layout.Alignment alignment = font.getAlignment() == null ? Layout.Alignment.ALIGN_NORMAL : font.getAlignment();
        return new StaticLayout(text, paint, (int) (textWidth * canvasWidth), alignment, 1f, 0f, false);
    }

    @Override
    protected float getWidth() {
        return textWidth * canvasWidth;
    }

    @Override
    protected float getHeight() {
        return createLayout(new TextPaint(Paint.ANTI_ALIAS_FLAG)).getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        Font font = getLayer().getFont();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (font.getOutlineWidth() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(font.getOutlineWidth());
            paint.setColor(Color.BLACK);
            createLayout(paint).draw(canvas);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(font.getColor());
        createLayout(paint).draw(canvas);
    }
}
