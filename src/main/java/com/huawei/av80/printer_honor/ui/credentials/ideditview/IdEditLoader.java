/*
 * Builds the input and output Uris for the crop screen from the intent extras and hands them to
 * the activity, doing all of it in its constructor.
 */
package com.huawei.av80.printer_honor.ui.credentials.ideditview;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class IdEditLoader {

    private IdEditViewActivity activity;
    private Bundle extras;

    public IdEditLoader(IdEditViewActivity activity, Bundle extras) {
        this.activity = activity;
        this.extras = extras;
        loadImageFromIntent();
    }

    private void loadImageFromIntent() {
        activity.initViews();
        Uri inputUri = null;
        // Missing extras or a missing path leave inputUri null, and loadImage then closes the
        // screen.
        String path = (extras != null) ? extras.getString("ARG_RES_PATH") : null;
        if (path != null) {
            inputUri = Uri.fromFile(new File(path));
        }
        // Every edit shares one fixed output file in the external cache directory.
        Uri outputUri = Uri.fromFile(new File(activity.getExternalCacheDir() + "/editImage.tmp"));
        activity.loadImage(inputUri, outputUri);
    }

    public void release() {
        extras = null;
        activity = null;
    }

}
