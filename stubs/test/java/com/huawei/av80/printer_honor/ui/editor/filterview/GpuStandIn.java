/*
 * Stand-in for the phone's GPU, which Robolectric has not got (no EGL, no OpenGL ES): GPUImage
 * draws a filtered bitmap with it off screen. This shadow of GPUImage works that bitmap out on the
 * CPU for the one filter the app uses, the lookup filter: the 512x512 table holds 8x8 squares of
 * 64x64; a colour's blue picks two squares, its red and green the place in them, the two are mixed
 * by blue's fraction, and the result by the filter's intensity with the colour itself. Runs that
 * open the filters name it in @Config(shadows).
 */
package com.huawei.av80.printer_honor.ui.editor.filterview;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

@Implements(GPUImage.class)
public class GpuStandIn {

    @RealObject
    private GPUImage real;

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap, boolean recycle) {
        // Only a lookup filter is handled here, whereas GPUImage renders whatever filter has been
        // set on it.
        GPUImageLookupFilter filter = ReflectionHelpers.getField(real, "filter");
        float intensity = ReflectionHelpers.getField(filter, "intensity");
        int[] table = new int[512 * 512];
        filter.getBitmap().getPixels(table, 0, 512, 0, 0, 512, 512);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int colour = pixels[i];
            float blue = Color.blue(colour) / 255f * 63;
            int low = lookUp(table, (int) Math.floor(blue), colour);
            int high = lookUp(table, (int) Math.ceil(blue), colour);
            float part = blue - (float) Math.floor(blue);
            pixels[i] = Color.argb(Color.alpha(colour),
                    mix(Color.red(colour), mix(Color.red(low), Color.red(high), part), intensity),
                    mix(Color.green(colour), mix(Color.green(low), Color.green(high), part), intensity),
                    mix(Color.blue(colour), mix(Color.blue(low), Color.blue(high), part), intensity));
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        if (recycle) {
            bitmap.recycle();
        }
        return result;
    }

    private static int lookUp(int[] table, int square, int colour) {
        // Each lookup reads the single nearest table cell; GPUImage's shader samples the table as
        // a linearly filtered texture, so its results may differ slightly between cells.
        int x = square % 8 * 64 + Math.round(Color.red(colour) / 255f * 63);
        int y = square / 8 * 64 + Math.round(Color.green(colour) / 255f * 63);
        return table[y * 512 + x];
    }

    private static int mix(float from, float to, float part) {
        return Math.round(from + (to - from) * part);
    }
}
