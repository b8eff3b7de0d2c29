/*
 * Encodes a bitmap as a quality-100 JPEG on an AsyncTask worker, optionally laying it on white
 * first and freeing it afterwards, and reports the result to an EditDoneCallback on the main
 * thread. The view overload renders the view into a new white-backed bitmap on the caller's
 * thread, then hands it to the bitmap overload with recycle set, since no one else holds that
 * bitmap.
 */
package com.huawei.av80.printer_honor.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.huawei.av80.printer_honor.callback.EditDoneCallback;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap as a JPEG file off the main thread, then reports to the callback on the main
 * thread whether it was written.
 */
public class ImageSaver {

    /**
     * Every save on this instance reports to this one callback.
     */
    private final EditDoneCallback callback;

    public ImageSaver(EditDoneCallback callback) {
        this.callback = callback;
    }

    /**
     * recycle frees the bitmap once it is written, for callers that no longer use it. onWhite
     * lays the picture on white first, so transparent parts of a PNG or similar do not turn black.
     */
    public void save(final Bitmap bitmap, final String path, final boolean recycle, final boolean onWhite) {
        // The worker reads bitmap after save returns, so the caller must not recycle or change it
        // before onDone; execute uses AsyncTask's default serial executor, so saves run one after
        // another.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Bitmap out = bitmap;
                if (onWhite) {
                    // Drawing with a null paint blends the source's alpha over white; a fully
                    // transparent pixel ends up white rather than black once JPEG drops alpha.
                    out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(out);
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
                boolean saved;
                try (FileOutputStream stream = new FileOutputStream(path)) {
                    // compress returns false when it cannot encode; 100 is the top JPEG quality.
                    saved = out.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
                // Only the temporary white copy is freed here; the caller's bitmap is freed only
                // when recycle is set, even if the save failed.
                if (out != bitmap) {
                    out.recycle();
                }
                if (recycle) {
                    bitmap.recycle();
                }
                return saved;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // Runs on the main thread; saved is never null because doInBackground always
                // returns a value.
                callback.onDone(saved);
            }
        }.execute();
    }

    /**
     * Saves what the view draws, on white, at the view's size.
     */
    public void save(View view, String path) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // White is already under the drawing, so onWhite stays false to skip a second copy;
        // recycle is true because no caller holds this bitmap.
        save(bitmap, path, true, false);
    }
}
