package com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut;

import jp.co.cyberagent.android.gpuimage.c_2;

/**
 * Base class holding a LUT filter
 *
 */
public class LutFilterHolder {
    /**
     * Subclasses configure this single instance; getFilter returns it, not a copy.
     */
    c_2 filter;

    public LutFilterHolder(){
        this.filter = new c_2();
    }

    public c_2 getFilter(){
        return this.filter;
    }
}
