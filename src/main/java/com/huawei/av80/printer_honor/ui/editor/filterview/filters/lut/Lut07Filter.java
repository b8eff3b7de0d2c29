/*
 * Supplies the filter at position 7 in FilterManager, a lookup filter whose table bitmap is
 * decoded from the lut_07 drawable on construction.
 */
package com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.huawei.av80.printer_honor.R;

/**
 * Lookup filter class
 *
 */
public class Lut07Filter extends LutFilterHolder {

    public Lut07Filter(Context context){
        super();
        this.filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lut_07));
    }
}
