/*
 * Reads the source path from the extras and drives the activity's setup in order: initViews()
 * first, then loadImage() with that path and a cache file as the crop output. Missing extras or a
 * missing path pass null, which makes the activity finish.
 */
package com.huawei.av80.printer_honor.ui.editor.orientationview;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class OrientationViewLoader {

    private OrientationViewActivity activity;
    private Bundle extras;
    private Uri imageUri;

    public OrientationViewLoader(OrientationViewActivity activity, Bundle extras) {
        this.activity = activity;
        this.extras = extras;

        init();
    }

    private void init() {
        activity.initViews();
        String url = null;

        if (extras != null) {
            url = extras.getString("ARG_RES_PATH");
        }

        if (url != null) {
            imageUri = Uri.parse(url);
        } else {
            imageUri = null;
        }

        // The fixed name means each run reuses and overwrites the same output file.
        Uri dst = Uri.fromFile(new File(activity.getExternalCacheDir() + "/editImage.tmp"));
        activity.loadImage(imageUri, dst);
    }
}
