/*
 * Reads the image path from the extras under ARG_RES_PATH, has the activity set up its views
 * first, since loading needs the crop view, and then starts loading that file for cropping.
 */
package com.huawei.av80.printer_honor.ui.businesscard.crop;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

class CardCropController {
    private CardCropActivity activity;

    private Bundle bundle;

    CardCropController(CardCropActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;

        init();
    }

    private void init() {
        activity.initViews();

        String imagePath = null;
        if (bundle != null) {
            imagePath = bundle.getString("ARG_RES_PATH");
        }

        if (imagePath == null)
            throw new RuntimeException("InputPath is null");

        Uri inputUri = Uri.fromFile(new File(imagePath));
        // Every crop writes to the same editImage.tmp file in the external cache directory, so
        // each result replaces the last one.
        Uri outputUri = Uri.fromFile(new File(activity.getExternalCacheDir() + "/editImage.tmp"));

        activity.loadImage(inputUri, outputUri);
    }

}
