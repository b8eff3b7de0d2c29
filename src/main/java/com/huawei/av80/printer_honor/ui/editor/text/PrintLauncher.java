package com.huawei.av80.printer_honor.ui.editor.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ImageSaver;
import com.huawei.av80.printer_honor.util.ImageState;
import com.huawei.av80.printer_honor.ui.editor.galleryprint.GalleryPrintActivity;

/**
 * Loads the image from the arguments into the host editor and returns the edited output to the
 * calling activity as its result.
 */
public class PrintLauncher {

    private Activity activity;
    private EditorCanvas host;
    private Bundle args;

    public PrintLauncher(Activity activity, EditorCanvas host, Bundle args) {
        this.activity = activity;
        this.host = host;
        this.args = args;
    }

    /**
     * Sets up the editor with the image passed in the arguments
     */
    public void launchPrint() {
        // Without arguments nothing is loaded and the editor is never shown.
        if (args != null) {
            int width = ImageState.getInstance().getWidth();
            int height = ImageState.getInstance().getHeight();
            // Choose the aspect ratio matching the image orientation
            if (width > height) {
                host.setAspectRatio("1664:1056");
            } else {
                host.setAspectRatio("1056:1664");
            }
            host.loadImage(args.getString("ARG_RES_PATH"));
            // Initialize image editor
            host.show();
        }
    }

    /**
     * Exits the editor through the activity's back handling
     */
    void exitEditor() {
        activity.onBackPressed();
    }

    /**
     * Handles a menu item click of the editor
     *
     * @param id the clicked menu item id
     * @return true if the item was handled
     */
    public boolean handleMenuItem(int id) {
        switch (id) {
            case R.id.item_ok:
                // The item is consumed (returns true) even when the host is not ready and nothing
                // is saved.
                if (host.isReady()) {
                    // A fixed path in the external cache, so each save replaces the previous temp
                    // photo.
                    String pathAppCache = activity.getExternalCacheDir() + "/" + "TempPhoto" + ".tmp";
                    // returnResult runs from the ImageSaver callback, so the activity finishes
                    // only when the save reports back written; otherwise the editor stays open.
                    new ImageSaver(success -> {
                        if (success) returnResult(pathAppCache);
                    }).save(
                            host.getOutputView(), pathAppCache);
                }
                return true;
        }
        return false;
    }

    /**
     * Uses the same ARG_RES_PATH key that launchPrint reads, then finishes with RESULT_OK. The
     * intent serves only as result data.
     */
    private void returnResult(String pathResult) {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_RES_PATH", pathResult);
        Intent intent = new Intent(host.getActivity(),
                GalleryPrintActivity.class);
        intent.putExtras(bundle);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
