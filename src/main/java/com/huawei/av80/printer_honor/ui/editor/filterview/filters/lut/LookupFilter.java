/*
 * Supplies the filter at position 0 in FilterManager: a lookup filter whose table bitmap is
 * decoded from the lookup drawable on construction.
 */
package com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.huawei.av80.printer_honor.R;

/**
 * Lookup filter class for the lookup filter
 *
 */
public class LookupFilter extends LutFilterHolder {

    public LookupFilter(Context context){
        super();
        this.filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup));
    }
}
