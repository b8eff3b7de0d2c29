/*
 * Converts a pixel size to a rounded integer by dividing by the display's scaledDensity.
 */
package com.huawei.av80.printer_honor.density;

import android.content.Context;

public class DensityUtil {

    private static int lastWidth = -1;

    private static int lastHeight = -1;

    private static float lastScale = 0.0F;

    public static int pixelsToDp(Context context, float pixelSize) {
        return pixelsToDpWithScale(context.getResources().
                getDisplayMetrics().scaledDensity, pixelSize);
    }

    public static int pixelsToDpWithScale(float scale, float pixelSize) {
        // Adding 0.5 before truncating rounds up at the half. For example, 45 px at scale 2.0
        // gives 22.5 + 0.5, which is 23.
        return (int)(pixelSize / scale + 0.5F);
    }
}
