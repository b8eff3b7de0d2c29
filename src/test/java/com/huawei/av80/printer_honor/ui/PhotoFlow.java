/*
 * Helpers shared by the photo-flow tests, all working on Robolectric's application. Tests call
 * phone() first, so storage and camera are granted and the cache directory reports room. They
 * write input photos with photo(), drive the app with settle(), started() and tapMenu(), then
 * inspect output files with size(), colourAt() and assertColour(). settle() must follow each step
 * that hands work to the app's worker threads, because it sleeps for real time as well as
 * advancing the main looper's clock.
 */
package com.huawei.av80.printer_honor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.huawei.av80.printer_honor.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the photo-flow tests share: photos made on disk, the toolbar menu a person taps, and the
 * size and colours of a saved image.
 */
public class PhotoFlow {

    /**
     * The phone of the photo jobs: storage and the camera allowed, and room for the photos.
     */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The stats are registered for the external cache directory only: 100000 blocks in all,
        // 50000 of them free and available.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 100000, 50000, 50000);
        return app;
    }

    /**
     * A JPEG photo, its left half in one colour and its right half in another.
     */
    public static File photo(File file, int width, int height, int left, int right) throws IOException {
        // Parent folders are made first so a path in a new subfolder can still be written; the
        // result of mkdirs is ignored.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        // The left colour fills the whole bitmap, then the rect overdraws from the middle. For
        // width 300 it covers x 150 to 300, so passing the same colour twice gives a plain photo.
        new Canvas(bitmap).drawRect(width / 2f, 0, width, height, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps colours close but not exact, which is why assertColour allows a
            // margin.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Runs the main thread for two seconds of its clock, giving the app's workers real time too.
     */
    public static void settle() throws InterruptedException {
        // Twenty rounds of 100 ms advance the main looper's clock by 2000 ms in all, while the 20
        // ms sleeps give other threads about 400 ms of wall time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The next screen the app opened of that class (earlier starts are passed over). */
    public static Intent started(Class<?> type) {
        Intent intent;
        do {
            // Each call takes the next queued start, so passed-over intents are consumed. If none
            // of the class is queued, the call returns null and getComponent throws.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    public static void tapMenu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * Width and height of a saved image, decoded from its file.
     */
    public static int[] size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: no pixels are decoded, and outWidth and outHeight carry the
        // size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The colour at a point of a saved image, given as fractions of its width and height.
     */
    public static int colourAt(String path, float x, float y) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Fractions map onto the last pixel index: x 0.5 on a 300-wide image gives (int)(0.5 ×
        // 299) = 149, and 1.0 gives 299, never out of range.
        return bitmap.getPixel((int) (x * (bitmap.getWidth() - 1)), (int) (y * (bitmap.getHeight() - 1)));
    }

    /**
     * Compares colours within what JPEG changes.
     */
    public static void assertColour(int expected, int actual) {
        // Alpha is ignored, and the sum of the red, green and blue gaps must stay under 60. For
        // example, gaps of 10, 10 and 5 sum to 25 and pass.
        int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected #%08X but was #%08X", expected, actual), diff < 60);
    }
}
