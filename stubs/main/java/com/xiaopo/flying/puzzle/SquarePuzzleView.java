/*
 * Stands in for the PuzzleView library (com.xiaopo.flying.puzzle), which no registry serves: the
 * view that lays pieces out in the areas of a PuzzleLayout. Each piece fills its area (centre
 * crop); a finger moves a piece inside its area, two fingers zoom it, and dropping a piece on
 * another area swaps the two. The view takes the shape of the print: 2:3, 3:2 or square.
 */
package com.xiaopo.flying.puzzle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SquarePuzzleView extends View {

    private PuzzleLayout puzzleLayout;
    private final List<Piece> pieces = new ArrayList<>();

    private float piecePadding;
    private boolean touchEnable = true;
    private boolean needDrawLine = true;
    private boolean needDrawOuterLine = true;
    private int lineSize = 4;
    private int lineColor = Color.WHITE;
    private int selectedLineColor = Color.YELLOW;
    private int animateDuration = 300;
    /**
     * Width over height of the view; 2:3 until set2to3 or set3to2 says otherwise.
     */
    private float ratio = 2f / 3f;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator swapAnimator;

    private int handlingIndex = -1;
    private int targetIndex = -1;
    private float lastX;
    private float lastY;
    private float lastSpan;

    private static class Piece {
        Drawable drawable;
        float zoom = 1f;
        float offsetX;
        float offsetY;
        int alpha = 255;

        Piece(Drawable drawable) {
            this.drawable = drawable;
        }
    }

    public SquarePuzzleView(Context context) {
        super(context);
    }

    public SquarePuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquarePuzzleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A new layout starts without pieces.
     */
    public void setPuzzleLayout(PuzzleLayout puzzleLayout) {
        this.puzzleLayout = puzzleLayout;
        pieces.clear();
        invalidate();
    }

    /**
     * Gap in pixels kept around each piece inside its area.
     */
    public void setPiecePadding(float piecePadding) {
        this.piecePadding = piecePadding;
        invalidate();
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public void setNeedDrawLine(boolean needDrawLine) {
        this.needDrawLine = needDrawLine;
        invalidate();
    }

    public void setNeedDrawOuterLine(boolean needDrawOuterLine) {
        this.needDrawOuterLine = needDrawOuterLine;
        invalidate();
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
        invalidate();
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        invalidate();
    }

    /**
     * Colour of the frame around the piece being handled and around the area it would swap with.
     */
    public void setSelectedLineColor(int selectedLineColor) {
        this.selectedLineColor = selectedLineColor;
        invalidate();
    }

    /**
     * Length in milliseconds of the fade-in of two swapped pieces.
     */
    public void setAnimateDuration(int animateDuration) {
        this.animateDuration = animateDuration;
    }

    /**
     * Puts the drawable in the next free area; ignored when every area has its piece.
     */
    public void addPiece(Drawable drawable) {
        if (puzzleLayout != null && pieces.size() < puzzleLayout.getAreaCount()) {
            pieces.add(new Piece(drawable));
            invalidate();
        }
    }

    public void addDrawablePieces(List<Drawable> drawables) {
        for (Drawable drawable : drawables) {
            addPiece(drawable);
        }
    }

    /**
     * The view takes the 2:3 (portrait) shape, or a square one when square is true.
     */
    public void set2to3(boolean square) {
        setRatio(square ? 1f : 2f / 3f);
    }

    /**
     * The view takes the 3:2 (landscape) shape, or a square one when square is true.
     */
    public void set3to2(boolean square) {
        setRatio(square ? 1f : 3f / 2f);
    }

    private void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
        invalidate();
    }

    /**
     * True while a piece is held by a finger or two swapped pieces are still fading in.
     */
    public boolean isHandlingPiece() {
        return handlingIndex >= 0 || (swapAnimator != null && swapAnimator.isRunning());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (height == 0 || (width != 0 && width < height * ratio)) {
            height = (int) (width / ratio);
        } else {
            width = (int) (height * ratio);
        }
        setMeasuredDimension(width, height);
    }

    private RectF getAreaRect(int index) {
        RectF area = puzzleLayout.getArea(index);
        RectF rect = new RectF(area.left * getWidth(), area.top * getHeight(), area.right * getWidth(), area.bottom * getHeight());
        rect.inset(piecePadding, piecePadding);
        return rect;
    }

    private int findArea(float x, float y) {
        if (puzzleLayout != null) {
            for (int i = 0; i < puzzleLayout.getAreaCount(); i++) {
                if (getAreaRect(i).contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Size of the piece drawn to cover its area at its zoom.
     */
    private float[] getPieceSize(Piece piece, RectF rect) {
        float width = piece.drawable.getIntrinsicWidth() > 0 ? piece.drawable.getIntrinsicWidth() : rect.width();
        float height = piece.drawable.getIntrinsicHeight() > 0 ? piece.drawable.getIntrinsicHeight() : rect.height();
        float scale = Math.max(rect.width() / width, rect.height() / height) * piece.zoom;
        return new float[]{width * scale, height * scale};
    }

    /**
     * Keeps the piece covering its whole area.
     */
    private void clampOffset(Piece piece, RectF rect) {
        float[] size = getPieceSize(piece, rect);
        float maxX = (size[0] - rect.width()) / 2;
        float maxY = (size[1] - rect.height()) / 2;
        piece.offsetX = Math.max(-maxX, Math.min(maxX, piece.offsetX));
        piece.offsetY = Math.max(-maxY, Math.min(maxY, piece.offsetY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (puzzleLayout == null) {
            return;
        }
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = pieces.get(i);
            RectF rect = getAreaRect(i);
            float[] size = getPieceSize(piece, rect);
            float left = rect.centerX() - size[0] / 2 + piece.offsetX;
            float top = rect.centerY() - size[1] / 2 + piece.offsetY;
            canvas.save();
            canvas.clipRect(rect);
            piece.drawable.setBounds((int) left, (int) top, (int) (left + size[0]), (int) (top + size[1]));
            piece.drawable.setAlpha(piece.alpha);
            piece.drawable.draw(canvas);
            canvas.restore();
        }
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineSize);
        linePaint.setColor(lineColor);
        if (needDrawLine) {
            for (int i = 0; i < puzzleLayout.getAreaCount(); i++) {
                canvas.drawRect(getAreaRect(i), linePaint);
            }
        }
        if (needDrawOuterLine) {
            canvas.drawRect(lineSize / 2f, lineSize / 2f, getWidth() - lineSize / 2f, getHeight() - lineSize / 2f, linePaint);
        }
        linePaint.setColor(selectedLineColor);
        if (handlingIndex >= 0) {
            canvas.drawRect(getAreaRect(handlingIndex), linePaint);
        }
        if (targetIndex >= 0) {
            canvas.drawRect(getAreaRect(targetIndex), linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable || puzzleLayout == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handlingIndex = findArea(event.getX(), event.getY());
                if (handlingIndex >= pieces.size()) {
                    handlingIndex = -1;
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = getSpan(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (handlingIndex < 0) {
                    break;
                }
                Piece piece = pieces.get(handlingIndex);
                RectF rect = getAreaRect(handlingIndex);
                if (event.getPointerCount() > 1) {
                    float span = getSpan(event);
                    if (lastSpan > 0) {
                        piece.zoom = Math.max(1f, Math.min(4f, piece.zoom * span / lastSpan));
                    }
                    lastSpan = span;
                    targetIndex = -1;
                } else {
                    piece.offsetX += event.getX() - lastX;
                    piece.offsetY += event.getY() - lastY;
                    int area = findArea(event.getX(), event.getY());
                    targetIndex = area != handlingIndex && area < pieces.size() ? area : -1;
                }
                clampOffset(piece, rect);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (handlingIndex >= 0 && targetIndex >= 0) {
                    swapPieces(handlingIndex, targetIndex);
                }
                handlingIndex = -1;
                targetIndex = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                handlingIndex = -1;
                targetIndex = -1;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    private float getSpan(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private void swapPieces(int first, int second) {
        final Piece a = new Piece(pieces.get(second).drawable);
        final Piece b = new Piece(pieces.get(first).drawable);
        pieces.set(first, a);
        pieces.set(second, b);
        swapAnimator = ValueAnimator.ofInt(0, 255);
        swapAnimator.setDuration(animateDuration);
        swapAnimator.addUpdateListener(animation -> {
            a.alpha = b.alpha = (int) animation.getAnimatedValue();
            invalidate();
        });
        swapAnimator.start();
    }
}
