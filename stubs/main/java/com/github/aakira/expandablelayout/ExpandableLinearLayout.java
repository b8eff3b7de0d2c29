/*
 * Stands in for the ExpandableLayout library (com.github.aakira:expandablelayout), which no
 * registry serves. Only what HelpAdapter uses: a vertical LinearLayout, collapsed at first, that
 * opens to the height of its children and closes to zero with an animation.
 */
package com.github.aakira.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {
    private static final int DURATION = 300;

    private boolean expanded = false;
    private boolean inRecyclerView = false;
    private ExpandableLayoutListenerAdapter listener;

    /**
     * Height of the children; -1 until first measured.
     */
    private int contentHeight = -1;
    private ValueAnimator animator;
    private int animatedHeight;

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rows of a RecyclerView are bound again with other content, so there the children's height is
     * measured anew on every layout pass; elsewhere it is measured once.
     */
    public void setInRecyclerView(boolean inRecyclerView) {
        this.inRecyclerView = inRecyclerView;
    }

    public void setListener(ExpandableLayoutListenerAdapter listener) {
        this.listener = listener;
    }

    /**
     * Sets the state at once, without animation and without calling the listener.
     */
    public void setExpanded(boolean expanded) {
        if (animator != null) {
            animator.cancel();
        }
        this.expanded = expanded;
        requestLayout();
    }

    /**
     * Opens a closed layout and closes an open one, with animation.
     */
    public void toggle() {
        if (animator != null) {
            animator.cancel();
        }
        int from = getHeight();
        expanded = !expanded;
        if (listener != null) {
            if (expanded) {
                listener.onPreOpen();
            } else {
                listener.onPreClose();
            }
        }
        int to = expanded ? Math.max(contentHeight, 0) : 0;
        animatedHeight = from;
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));
        animator.addUpdateListener(animation -> {
            animatedHeight = (int) animation.getAnimatedValue();
            requestLayout();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are always measured at their full height; this layout then shows all of it,
        // none of it, or the part the running animation has reached.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (inRecyclerView || contentHeight < 0) {
            contentHeight = getMeasuredHeight();
        }
        int height;
        if (animator != null && animator.isRunning()) {
            height = animatedHeight;
        } else {
            height = expanded ? contentHeight : 0;
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
