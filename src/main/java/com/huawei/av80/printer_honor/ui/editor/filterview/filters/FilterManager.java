package com.huawei.av80.printer_honor.ui.editor.filterview.filters;

import android.content.Context;
import android.util.SparseArray;

import com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut.Lut01Filter;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut.Lut02Filter;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut.Lut03Filter;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut.Lut04Filter;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut.Lut05Filter;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut.Lut06Filter;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut.Lut07Filter;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut.Lut08Filter;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.lut.LookupFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

/**
 * Lut filter management class
 *
 */
public class FilterManager {
    /**
     * Keys 0 to 8 hold one filter each; key 0 is the base lookup table and keys 1 to 8 follow
     * Lut01 to Lut08.
     */
    private SparseArray<GPUImageLookupFilter> filters = new SparseArray<>();

    /**
     * All nine lookup bitmaps are decoded here on the calling thread, so construction cost grows
     * with each table added.
     */
    public FilterManager(Context context){
        filters.put(0, new LookupFilter(context).getFilter());
        filters.put(1, new Lut01Filter(context).getFilter());
        filters.put(2, new Lut02Filter(context).getFilter());
        filters.put(3, new Lut03Filter(context).getFilter());
        filters.put(4, new Lut04Filter(context).getFilter());
        filters.put(5, new Lut05Filter(context).getFilter());
        filters.put(6, new Lut06Filter(context).getFilter());
        filters.put(7, new Lut07Filter(context).getFilter());
        filters.put(8, new Lut08Filter(context).getFilter());
    }

    /**
     * Return the filter saved in given position
     * @param position filter position
     * @return the filter at that position
     */
    public GPUImageLookupFilter getFilter(int position){
        // Returns null for any position outside 0 to 8, and for every position after releaseAll.
        return filters.get(position);
    }

    /**
     * Get the numbers of filters
     * @return number of filters
     */
    public int getCount(){
        // Nine until releaseAll, then zero; FilterAdapter keeps nine labels to match.
        return filters.size();
    }

    /**
     * Clean all held GPUImage filters
     */
    public void releaseAll(){
        // Every held filter gets recycleBitmap() then destroy() before the entries are cleared, so
        // the manager is empty afterwards.
        for(int index = 0; index < getCount(); index++) {
            GPUImageLookupFilter holderFilter = filters.valueAt(index);
            if(holderFilter != null) {
                holderFilter.recycleBitmap();
                holderFilter.destroy();
            }
        }
        filters.clear();
    }
}
