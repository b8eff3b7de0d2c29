/*
 * Reads the image path from launch or editor-result extras and records the image size in the
 * shared ImageState. It then drives the activity to build its views and load the image into the
 * crop view with a fresh cache output file. It keeps the current source URI for the editor
 * launches.
 */
package com.huawei.av80.printer_honor.ui.editor.galleryprint;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.huawei.av80.printer_honor.util.ImageState;
import com.huawei.av80.printer_honor.util.Logger;

import java.io.File;

public class GalleryPrintPresenter {

    private GalleryPrintActivity activity;
    private Bundle extras;
    private Uri resultUri;

    /**
     * Loading starts inside the constructor, so the activity's layout must already be set.
     */
    GalleryPrintPresenter(GalleryPrintActivity activity, Bundle bundle) {
        this.activity = activity;
        this.extras = bundle;
        loadInitialImage();
    }

    public void release() {
        this.activity = null;
    }

    /**
     * Returns null until an image has been loaded.
     */
    Uri getImageUri() {
        return resultUri;
    }

    private void loadInitialImage() {

        if (extras == null) {
            Logger.log("GalleryPrintPresenter", "initUi mBundle is NULL!");
            return;
        } else {
            String filePath = extras.getString("ARG_RES_PATH");
            if (filePath == null) {
                Logger.log("GalleryPrintPresenter", "initUi mBundle getString is NULL!");
                return;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded, so the size is read without loading any pixels;
                // ImageState must be filled before initViews reads it.
                options.inJustDecodeBounds=true;
                BitmapFactory.decodeFile(filePath,options);
                ImageState.getInstance().setWidth(options.outWidth);
                ImageState.getInstance().setHeight(options.outHeight);
                ImageState.getInstance().setPath(filePath);
                ImageState.getInstance().commit();
                activity.initViews();
                loadSourceImage(filePath);
            }
        }

    }

    private void loadSourceImage(String path) {//加载原始图片，初始化时调用

        resultUri=Uri.fromFile(new File(path));
        // Each load gets a unique output name, for example editImage_<current millis>.tmp, in the
        // app's external cache folder.
        String destinationFileName="editImage_" + System.currentTimeMillis() + ".tmp";
        Uri destinationUri = Uri.fromFile(new File(activity.getExternalCacheDir() + "/" + destinationFileName));
        activity.loadImage(resultUri, destinationUri);
    }

    void onResultChange(Bundle bundle) {
        if (bundle == null) {
            Logger.log("GalleryPrintPresenter", "onResultChange mBundle is NULL!");
            return;
        } else {
            String sourceImagePath = bundle.getString("ARG_RES_PATH");
            if (sourceImagePath == null) {
                Logger.log("GalleryPrintPresenter", "onResultChange mBundle getString is NULL!");
                return;
            } else {
                // The old crop view is swapped out before loading, because a crop view lays out
                // only its first image.
                this.extras = bundle;
                activity.resetCropView();
                loadSourceImage(sourceImagePath);
            }
        }
    }

}
