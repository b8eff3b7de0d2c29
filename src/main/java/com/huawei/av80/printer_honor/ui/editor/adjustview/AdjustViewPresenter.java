package com.huawei.av80.printer_honor.ui.editor.adjustview;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Reads the image path passed to AdjustViewActivity and starts loading it into the crop view.
 */
public class AdjustViewPresenter {

  private AdjustViewActivity activity;
  private Bundle extras;
  private Uri imageUri;

  public AdjustViewPresenter(AdjustViewActivity adjustViewActivity, Bundle bundle) {
    activity = adjustViewActivity;
    extras = bundle;
    initialize();
  }

  // Sets up the views and loads the image
  private void initialize() {
    activity.initViews();
    loadImage();
  }

  // Gets the image path from the activity that started AdjustViewActivity and loads the image to be
  // cropped
  private void loadImage() {
    String imagePath = null;
    if (extras != null) {
      imagePath = extras.getString("ARG_RES_PATH");
    }
    // A missing bundle or key ends in a null URI, which makes the activity finish.
    if (imagePath != null) {
      imageUri = Uri.parse(imagePath);
    } else {
      imageUri = null;
    }
    // Same file that saveImage() later saves to and returns.
    Uri destinationUri = Uri.fromFile(new File(activity.getExternalCacheDir() + "/editImage.tmp"));

    activity.loadImage(imageUri, destinationUri);
  }
}
