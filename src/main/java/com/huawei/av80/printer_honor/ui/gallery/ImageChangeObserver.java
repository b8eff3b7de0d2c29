/*
 * Forwards media content changes to a ChangeCallback on the thread of the Handler given to the
 * constructor.
 */
package com.huawei.av80.printer_honor.ui.gallery;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.huawei.av80.printer_honor.util.Logger;

public class ImageChangeObserver extends ContentObserver {

    private ChangeCallback callback;

    public ImageChangeObserver(Handler handler, ChangeCallback callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Logger.d("ImageListener", "onChange:" + selfChange);
        if (callback != null) {
            callback.onImagesChanged();
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The platform's default for this form calls the one-argument onChange, so the callback
        // still runs once per notification.
        super.onChange(selfChange, uri);
    }

    public interface ChangeCallback {
        void onImagesChanged();
    }

}
