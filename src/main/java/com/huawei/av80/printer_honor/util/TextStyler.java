/*
 * Enables uniform text auto-sizing on a TextView through the support library's compat helper.
 */
package com.huawei.av80.printer_honor.util;

import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.widget.TextView;

public class TextStyler {

    /**
     * Lets the label shrink its text, in 1 sp steps between minSp and maxSp, until it fits.
     */
    public static void applyTextStyle(TextView view, int minSp, int maxSp) {
        // With minSp 10 and maxSp 14 the sizes tried are 14, 13, 12, 11 and 10 sp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
