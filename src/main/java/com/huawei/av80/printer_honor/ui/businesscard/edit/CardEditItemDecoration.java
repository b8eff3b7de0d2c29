/*
 * Once attached to the list, shifts each item right by half the width left over beside it.
 */
package com.huawei.av80.printer_honor.ui.businesscard.edit;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Centres each template thumbnail across the width of the template list.
 */
class CardEditItemDecoration extends RecyclerView.ItemDecoration {

    void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(this);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemWidth = view.getLayoutParams().width;
        int freeWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - itemWidth;
        // Items still as wide as the layout made them (not yet sized by setCardHeight) stay put.
        if (itemWidth > 0 && freeWidth > 0) {
            outRect.left = freeWidth / 2;
        }
    }
}
