/*
 * Makes time-named temp files in the external cache and writes a view's current drawing into one
 * as a JPEG. The write is synchronous, and ExportCallback hears the result before saveView
 * returns.
 */
package com.huawei.av80.printer_honor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves what a view draws as a JPEG file.
 */
public class ViewExporter {

    /**
     * A new file in the external cache, named by the current time.
     */
    public static File createOutputFile(Context context) {
        // The name uses milliseconds, so two calls in the same millisecond give the same file.
        return new File(context.getExternalCacheDir(), "editImage_" + System.currentTimeMillis() + ".tmp");
    }

    /**
     * Draws the view on white at its current size and writes it to file. Runs on the main thread,
     * as drawing a view must, and reports there.
     */
    public static void saveView(View view, File file, int quality, ExportCallback callback) {
        // The view must be laid out; a zero width or height makes createBitmap throw before any
        // callback runs.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        boolean saved;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // quality goes straight to compress, which accepts 0 to 100.
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        // Freed on both paths before the callback, so the callback cannot use this bitmap.
        bitmap.recycle();
        // Exactly one of the two callbacks runs, on the caller's thread.
        if (saved) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }
}
