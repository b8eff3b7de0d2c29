/*
 * Prepares the print preview during the activity's onCreate. The constructor puts an empty Bundle
 * in place of null extras. loadMetrics then decodes only the bounds of the file at ARG_RES_PATH,
 * commits its width, height and path to ImageState, and calls initViews(). Last, loadImage()
 * builds a file URI for the source and a new cache file for the crop output. release() drops every
 * reference and is called from onDestroy.
 */
package com.huawei.av80.printer_honor.ui.editor.printpreview;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.huawei.av80.printer_honor.util.ImageState;

import java.io.File;

public class PrintPreviewLoader {

    private PrintPreviewActivity activity;
    private Bundle extras;
    private Uri imageUri;

    public PrintPreviewLoader(PrintPreviewActivity activity, Bundle extras) {
        this.activity = activity;
        if (extras != null) {
            this.extras = extras;
        } else {
            this.extras = new Bundle();
        }

        loadMetrics();
    }

    public void release() {
        this.activity = null;
        this.extras = null;
        this.imageUri = null;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    private void loadMetrics() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String path = extras.getString("ARG_RES_PATH");
        // With inJustDecodeBounds set, only the dimensions are read into options and no pixel data
        // is allocated.
        BitmapFactory.decodeFile(path, options);
        ImageState.getInstance().setWidth(options.outWidth);
        ImageState.getInstance().setHeight(options.outHeight);
        ImageState.getInstance().setPath(path);
        ImageState.getInstance().commit();

        // Must come after the commit, because initViews() picks the frame ratio from
        // ImageState.
        activity.initViews();
        loadImage();
    }

    private void loadImage() {
        String url = null;
        if (extras != null) {
            url = extras.getString("ARG_RES_PATH");
        }

        if (url != null) {
            imageUri = Uri.fromFile(new File(url));
        } else {
            imageUri = null;
        }

        // The timestamp gives each output file its own name, unlike the fixed name the orientation
        // screen reuses.
        url = activity.getExternalCacheDir() + "/editImage_" + System.currentTimeMillis() + ".tmp";
        Uri dst = Uri.fromFile(new File(url));
        activity.loadImage(imageUri, dst);
    }
}
