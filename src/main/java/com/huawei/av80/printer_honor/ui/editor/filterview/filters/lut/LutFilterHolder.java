/*
 * Creates an empty lookup filter, which each subclass constructor then gives its table bitmap, and
 * hands that filter to callers.
 */
package com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

/**
 * Base class holding a LUT filter
 *
 */
public class LutFilterHolder {
    GPUImageLookupFilter filter;

    public LutFilterHolder(){
        this.filter = new GPUImageLookupFilter();
    }

    public GPUImageLookupFilter getFilter(){
        return this.filter;
    }
}
