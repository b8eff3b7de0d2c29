package com.huawei.av80.printer_honor.ui.credentials.ideditview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;

/**
 * Horizontal list manager that enlarges and recolours the item under the midpoint and reports to
 * an optional listener.
 */
public class IdEditLayoutManager extends LinearLayoutManager {

    private OnCenterChangeListener scrollListener;

    private Context context;

    /**
     * Starts at 3 and is replaced only by values other than -1.
     */
    private int centerPosition = 3;

    public IdEditLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    @Override
    public void c(RecyclerView.p recycler, RecyclerView.u state) {
        super.c(recycler, state);
        highlightCenterItem();
    }

    @Override
    public int a(int dx, RecyclerView.p recycler, RecyclerView.u state) {

        int ret = 0;
        // Outside SCROLL_STATE_IDLE this returns 0 without calling the superclass or refreshing
        // the highlight.
        if (g() == RecyclerView.SCROLL_STATE_IDLE) {
            ret = super.a(dx, recycler, state);
            highlightCenterItem();
        }
        return ret;
    }

    private void highlightCenterItem() {

        // A child counts as centred only when its left edge is before this point and its right
        // edge is after it. A child with an edge exactly on it matches neither test, so no item
        // may be highlighted.
        float parentCenter = y() / 2.0f;

        for (int i = 0; i < v(); ++i) {

            View child = i(i);
            int start = child.getLeft();
            int end = child.getRight();
            if (start < parentCenter && end > parentCenter) {
                ((TextView) child).setTextColor(context.getResources().getColor(R.color.colorAccent, null));
                child.setFocusable(true);
                child.animate().scaleX(1.1f).scaleY(1.1f).setDuration(50).start();
            } else {
                ((TextView) child).setTextColor(context.getResources().getColor(R.color.darkGray, null));
                child.setFocusable(false);
                child.setScaleX(1.0f);
                child.setScaleY(1.0f);
            }
        }

        if (scrollListener != null) {
            // Only runs with a listener set. A -1 from m() is never reported or stored.
            if (centerPosition != m() && m() != -1) {
                scrollListener.onCenterLeft(m());
            }
            if (m() != -1) {
                centerPosition = m();
            }
        }
    }

    @Override
    public void l(int state) {
        super.l(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && scrollListener != null) {
            scrollListener.onCenterSettled(m());
        }
    }

    public interface OnCenterChangeListener {

        void onCenterSettled(int idx);

        void onCenterLeft(int idx);
    }
}
