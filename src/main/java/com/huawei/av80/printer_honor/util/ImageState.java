/*
 * Process-wide holder of the edited image's width, height and path. Callers set the file's stored
 * size and path, then call commit. commit swaps width and height when the EXIF turn is 90 or 270
 * degrees, so the getters give the size as displayed.
 */
package com.huawei.av80.printer_honor.util;

import android.media.ExifInterface;

/**
 * The size of the image being edited, as it is shown: the editors pick a portrait or landscape
 * frame from it.
 */
public class ImageState {

    private static ImageState instance;

    private int width;
    private int height;
    private String path;

    /**
     * synchronized so two threads making the first call still share one instance.
     */
    public static synchronized ImageState getInstance() {
        if (instance == null) {
            instance = new ImageState();
        }
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Call after setting the stored size and path of a source file: a file whose EXIF turns it by
     * 90 or 270 degrees is shown turned, so width and height are swapped.
     */
    public void commit() {
        // Example: stored 4000 by 3000 with a 90-degree turn becomes width 3000 and height 4000. A
        // second commit without resetting the size swaps them back.
        int degrees = ImageFileUtils.getRotationDegrees(path);
        if (degrees == 90 || degrees == 270) {
            int w = width;
            width = height;
            height = w;
        }
    }
}
