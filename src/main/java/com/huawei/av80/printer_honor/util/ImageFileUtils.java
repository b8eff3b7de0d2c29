/*
 * Reads a file's EXIF, copies a fixed set of tags from one EXIF into another file, and turns the
 * orientation tag into a clockwise angle. readImageInfo is shared: getRotationDegrees uses it, and
 * a null it returns, if passed to copyImageInfo as info, makes that call report -1 without opening
 * the target.
 */
package com.huawei.av80.printer_honor.util;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * EXIF helpers for image files.
 */
public class ImageFileUtils {

    public interface OnCopyListener {
        /**
         * result is 0 when the info was written, -1 otherwise.
         */
        void onCopyFinished(int result);
    }

    /**
     * The tags carried from one file to another whose pixels are the same picture.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP
    };

    /**
     * The file's EXIF, or null when it cannot be read.
     */
    public static ExifInterface readImageInfo(String path) {
        try {
            // The constructor reads the file at once; a read failure becomes null instead of an
            // exception.
            return new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the tags of info into the JPEG at path, then tells the listener on this thread.
     */
    public static void copyImageInfo(String path, ExifInterface info, OnCopyListener listener) {
        // Starting at -1 means a null info or any IOException while reading or saving the target
        // reports failure.
        int result = -1;
        if (info != null) {
            try {
                ExifInterface target = new ExifInterface(path);
                for (String tag : TAGS) {
                    String value = info.getAttribute(tag);
                    if (value != null) {
                        target.setAttribute(tag, value);
                    }
                }
                // Nothing reaches the file until this call rewrites it; an exception here still
                // leaves result at -1.
                target.saveAttributes();
                result = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The listener is called exactly once on every path, on the calling thread, so it must not
        // be null.
        listener.onCopyFinished(result);
    }

    /**
     * The clockwise turn the file's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int getRotationDegrees(String path) {
        ExifInterface exif = readImageInfo(path);
        if (exif == null) {
            return 0;
        }
        // A missing tag reads as normal and gives 0; mirrored orientations also fall to 0, so only
        // the three plain turns change the angle.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
