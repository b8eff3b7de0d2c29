/*
 * Reads the EXIF orientation through ExifInterface and the pixel size through BitmapFactory in
 * bounds-only mode, which parses the image header without allocating any pixels. getWidth and
 * getHeight each decode the header again, so asking for both reads the file twice.
 */
package com.huawei.av80.printer_honor.widget.ability;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Orientation and size of an image file.
 */
public class ImageInfo {

    /**
     * The ExifInterface orientation code; ORIENTATION_NORMAL when the file gives none.
     */
    public static int getOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Width in pixels as stored, -1 when the file is no image.
     */
    public static int getWidth(String path) {
        return decodeBounds(path).outWidth;
    }

    /**
     * Height in pixels as stored, -1 when the file is no image.
     */
    public static int getHeight(String path) {
        return decodeBounds(path).outHeight;
    }

    private static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this mode decodeFile returns null and fills only outWidth and outHeight. Both are set
        // to -1 when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
