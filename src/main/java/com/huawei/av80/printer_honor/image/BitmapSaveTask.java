/*
 * Runs as an AsyncTask: doInBackground scales the first given bitmap by one factor so it fits the
 * width x height box, shrinking or enlarging it, and writes it at JPEG quality 100 to path.
 * onPostExecute then runs the listener on the main thread. Both public constructors adapt their
 * listener interface to one Runnable, so the rest of the task does not care which kind it got.
 */
package com.huawei.av80.printer_honor.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.huawei.av80.printer_honor.callback.OnTaskCompleteListener;
import com.huawei.av80.printer_honor.listener.OnSaveCompleteListener;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales the bitmap to fit within width x height, keeping its shape, writes it as a JPEG to path
 * and then tells the listener on the main thread, whether or not the write succeeded.
 */
public class BitmapSaveTask extends AsyncTask<Bitmap, Void, Void> {

    private final String path;
    private final int width;
    private final int height;
    private final Runnable listener;

    public BitmapSaveTask(String path, int width, int height, OnTaskCompleteListener listener) {
        // The method reference is bound here, so a null listener throws NullPointerException at
        // construction, not after the save.
        this(path, width, height, (Runnable) listener::onTaskComplete);
    }

    public BitmapSaveTask(String path, int width, int height, OnSaveCompleteListener listener) {
        this(path, width, height, (Runnable) listener::onSaveComplete);
    }

    private BitmapSaveTask(String path, int width, int height, Runnable listener) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Bitmap... bitmaps) {
        Bitmap source = bitmaps[0];
        // The smaller ratio wins so both sides fit: 4000x3000 into 1000x1000 gives min(0.25,
        // 0.333) = 0.25, hence 1000x750.
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(source,
                Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale), true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs even after an IOException, since the catch only logs it.
        listener.run();
    }
}
