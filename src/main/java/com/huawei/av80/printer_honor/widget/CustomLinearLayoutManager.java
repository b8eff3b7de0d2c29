/*
 * A LinearLayoutManager that adds no behaviour of its own; its constructor passes orientation and
 * reverse layout straight to the superclass.
 */
package com.huawei.av80.printer_honor.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager of the collage style bar.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
