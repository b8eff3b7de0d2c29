/*
 * Value holder whose three public final fields are set once by the constructor and read directly;
 * the references cannot be reassigned.
 */
package com.huawei.av80.printer_honor.widget.player;

import android.graphics.Bitmap;

/**
 * An image ImageLoader decoded: its bitmap (null when decoding failed), the rotation in degrees
 * it is to be shown with and whether it is to be shown mirrored.
 */
public class DecodedImage {

    public final Bitmap bitmap;
    public final int rotation;
    public final boolean mirrored;

    public DecodedImage(Bitmap bitmap, int rotation, boolean mirrored) {
        this.bitmap = bitmap;
        this.rotation = rotation;
        this.mirrored = mirrored;
    }
}
