/*
 * Draws a list divider under every visible child of a RecyclerView, using the theme's listDivider
 * drawable indented 12 dp from each side. The constructor reads the drawable and the inset once.
 * onDraw hands off to drawVertical whatever orientation was passed in, while item offsets still
 * come from the superclass.
 */
package com.huawei.av80.printer_honor.ui.connection;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

public class BleScanListDivider extends DividerItemDecoration {
    private static final int[] ATTRS = {
            android.R.attr.listDivider
    };
    /**
     * Kept here because onDraw paints it directly. It is null when the theme lacks listDivider,
     * and then nothing is drawn.
     */
    private Drawable drawable;
    private final Rect bounds = new Rect();
    /**
     * Indent in pixels on each side. For example, 12 dp at density 2.625 gives 31.5, which the int
     * cast truncates to 31.
     */
    private int inset;

    public BleScanListDivider(Context context, int orientation) {
        super(context, orientation);

        TypedArray a = context.obtainStyledAttributes(ATTRS);
        drawable = a.getDrawable(0);

        if (drawable == null) {
            Log.w("BleScanListDivider", "@android:attr/listDivider was not set in the theme used for this DividerItemDecoration. Please set that attribute all call setDrawable()");
        }

        // The TypedArray must be recycled once the drawable has been read.
        a.recycle();
        setOrientation(orientation);

        inset = (int) dpToPx(12, context);
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null || drawable == null) {
            return;
        }
        drawVertical(canvas, parent);
    }

    // Draws the divider under each child, inset on both sides
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        canvas.save();
        final int left;
        final int right;

        // With clip-to-padding, the inset is measured from the padding and drawing is clipped to
        // the padded area; otherwise it is measured from the raw edges.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft() + inset;
            right = parent.getWidth() - parent.getPaddingRight() - inset;
            canvas.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = inset;
            right = parent.getWidth() - inset;
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Adds the child's translationY so dividers follow item animations. The divider's
            // bottom edge sits on the bottom of the decorated bounds.
            final int bottom = bounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - drawable.getIntrinsicHeight();
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }

    private float dpToPx(float dp, Context context){
        return dp * getDensity(context);
    }

    private float getDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }
}
