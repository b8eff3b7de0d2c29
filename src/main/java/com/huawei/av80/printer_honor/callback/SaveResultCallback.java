/*
 * A null uri marks a failed save, so implementations must check for it before using the image.
 */
package com.huawei.av80.printer_honor.callback;

import android.net.Uri;

/**
 * Receives the image an image task has saved, or null when it could not save one, on the main
 * thread.
 */
public interface SaveResultCallback {
    void onSaved(Uri imageUri);
}
