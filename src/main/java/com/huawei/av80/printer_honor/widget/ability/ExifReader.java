/*
 * Opens the file with ExifInterface and reads its orientation tag. A file that cannot be read
 * gives -1, the same value as a file with no tag.
 */
package com.huawei.av80.printer_honor.widget.ability;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads the EXIF orientation of an image file.
 */
public class ExifReader {

    /**
     * The ExifInterface orientation code; -1 when the file has none or cannot be read.
     */
    public int readExifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        } catch (IOException e) {
            return -1;
        }
    }
}
