/*
 * Lays out a horizontal list and highlights the child that spans the list's horizontal midpoint
 * after each layout and each horizontal scroll. That child gets the accent color, becomes
 * focusable and scales up 10%, while every other child goes gray at normal scale. An optional
 * listener hears the first visible position when it changes during scrolling, and again when
 * scrolling comes to rest.
 */
package com.huawei.av80.printer_honor.ui.credentials.ideditview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;

public class IdEditLayoutManager extends LinearLayoutManager {

    private OnCenterChangeListener scrollListener;

    private Context context;

    /**
     * Holds the last first-visible position reported; since it starts at 3, a first layout with
     * item 3 first visible fires no onCenterLeft.
     */
    private int centerPosition = 3;

    public IdEditLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        highlightCenterItem();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {

        int ret = 0;
        // Only a horizontal manager (orientation 0) scrolls and refreshes the highlight; otherwise
        // this returns 0.
        if (getOrientation() == HORIZONTAL) {
            ret = super.scrollHorizontallyBy(dx, recycler, state);
            highlightCenterItem();
        }
        return ret;
    }

    private void highlightCenterItem() {

        // Midpoint in pixels: a width of 1080 gives 540.
        float parentCenter = getWidth() / 2.0f;

        for (int i = 0; i < getChildCount(); ++i) {

            View child = getChildAt(i);
            int start = child.getLeft();
            int end = child.getRight();
            // The bounds are strict: a child from 500 to 600 holds 540 and is highlighted, but one
            // whose edge lies exactly at 540 is not.
            if (start < parentCenter && end > parentCenter) {
                ((TextView) child).setTextColor(context.getResources().getColor(R.color.colorAccent, null));
                child.setFocusable(true);
                child.animate().scaleX(1.1f).scaleY(1.1f).setDuration(50).start();
            } else {
                ((TextView) child).setTextColor(context.getResources().getColor(R.color.darkGray, null));
                child.setFocusable(false);
                // The highlight grows over 50 ms, but leaving it resets the scale at once.
                child.setScaleX(1.0f);
                child.setScaleY(1.0f);
            }
        }

        if (scrollListener != null) {
            // Only runs with a listener set. A -1 from findFirstVisibleItemPosition() is never
            // reported or stored.
            if (centerPosition != findFirstVisibleItemPosition() && findFirstVisibleItemPosition() != RecyclerView.NO_POSITION) {
                scrollListener.onCenterLeft(findFirstVisibleItemPosition());
            }
            if (findFirstVisibleItemPosition() != RecyclerView.NO_POSITION) {
                centerPosition = findFirstVisibleItemPosition();
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && scrollListener != null) {
            // Unlike the guarded check in highlightCenterItem, this passes -1 on when no item is
            // visible.
            scrollListener.onCenterSettled(findFirstVisibleItemPosition());
        }
    }

    public interface OnCenterChangeListener {

        void onCenterSettled(int idx);

        void onCenterLeft(int idx);
    }
}
