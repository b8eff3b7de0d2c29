package com.huawei.av80.printer_honor.ui.collage;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.huawei.av80.printer_honor.util.ImageState;

import java.io.File;

/**
 * Reads "ARG_RES_PATH" from the extras and prepares SingleCollageActivity. It records the image
 * size before the UI is built and loads the image after.
 */
public class SingleCollageInitializer {
    private SingleCollageActivity activity;
    private Bundle arguments;

    private Uri imageUri;

    public SingleCollageInitializer(SingleCollageActivity activity, Bundle extras) {
        this.activity = activity;
        arguments = extras;

        init();
    }

    /**
     * The order matters. initViews reads the width and height from ImageState, and
     * startImageLoad needs the crop view that initViews sets up.
     */
    private void init() {
        decodeImageBounds();
        activity.initViews();
        startImageLoad();
    }

    private void decodeImageBounds() {
        String path = null;

        if (arguments != null) {
            path = arguments.getString("ARG_RES_PATH");
        }

        if (path != null) {
            // Only the bounds are decoded, so the image size is known without allocating pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            ImageState.getInstance().setWidth(options.outWidth);
            ImageState.getInstance().setHeight(options.outHeight);
            ImageState.getInstance().setPath(path);
            ImageState.getInstance().commit();
        }
    }

    /**
     * If there are no extras or no path, imageUri stays null and loadImage closes the activity.
     */
    private void startImageLoad() {
        String path = null;

        if (arguments != null) {
            path = arguments.getString("ARG_RES_PATH");
        }

        if (path != null) {
            imageUri = Uri.fromFile(new File(path));
        }

        // Uses the same cache file that saveAndPreview later writes and passes to print preview.
        Uri outputUri = Uri.fromFile(new File(activity.getExternalCacheDir() + "/editImage.tmp"));
        activity.loadImage(imageUri, outputUri);
    }
}
