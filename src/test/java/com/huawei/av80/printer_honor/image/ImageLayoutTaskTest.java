/*
 * Runs ImageLayoutTask on solid red photos written to editImage.tmp in the external cache and
 * inspects the sheet it writes back to the same file. copies finds each red region by flood fill
 * and returns its bounding box, and red and gray classify pixels by channel thresholds. The first
 * test checks eight layout modes: the sheet size, the number of copies, each copy's size in pixels
 * and a dashed gray cut line above each copy. The second checks two cases: an unreadable file is
 * kept and null is returned, and a photo already at copy size is still laid out.
 */
package com.huawei.av80.printer_honor.image;

import android.app.Application;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLayoutTaskTest {

    /** The red copies on the sheet, as bounding boxes. */
    private static List<Rect> copies(Bitmap sheet) {
        int w = sheet.getWidth(), h = sheet.getHeight();
        int[] px = new int[w * h];
        sheet.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[w * h];
        List<Rect> copies = new ArrayList<>();
        // Each unseen red pixel starts a new region; pixels marked seen are skipped, so every
        // region is counted once.
        for (int start = 0; start < px.length; start++) {
            if (seen[start] || !red(px[start])) {
                continue;
            }
            Rect box = new Rect(w, h, 0, 0);
            // Sized to the whole sheet, the bound on pushes, since a pixel is pushed only when it
            // is first marked seen.
            int[] stack = new int[px.length];
            int n = 0;
            stack[n++] = start;
            seen[start] = true;
            while (n > 0) {
                int p = stack[--n], x = p % w, y = p / w;
                box.union(x, y);
                // Left and right neighbours become -1 at the row edges, so a region never wraps to
                // the next row; up and down out of range are dropped by the bounds check below.
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, p + w};
                for (int q : next) {
                    if (q >= 0 && q < px.length && !seen[q] && red(px[q])) {
                        seen[q] = true;
                        stack[n++] = q;
                    }
                }
            }
            copies.add(box);
        }
        return copies;
    }

    private static boolean red(int c) {
        // High red, low green and blue; for example the fill 0xFFE02020 gives r 224, g 32, b 32,
        // which passes.
        return (c >> 16 & 0xFF) > 180 && (c >> 8 & 0xFF) < 90 && (c & 0xFF) < 90;
    }

    private static boolean gray(int c) {
        int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
        // A mid gray with the three channels within 20 of each other; for example 200, 195, 190
        // passes, while pure white at 255 fails the upper bound.
        return r > 150 && r < 235 && Math.abs(r - g) < 20 && Math.abs(g - b) < 20;
    }

    @Test
    public void eachSizeGetsItsCopiesAtTwentyOnePixelsAMillimetreWithCutLines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // size: width and height in mm, copies, turned on its side
        int[][] sizes = {{22, 32, 4, 0}, {25, 35, 2, 1}, {33, 48, 2, 1}, {35, 45, 2, 1}, {40, 40, 1, 0}, {35, 49, 2, 1}, {40, 50, 1, 0}, {45, 45, 1, 0}};
        for (int mode = 0; mode < sizes.length; mode++) {
            // The same file is rewritten for every mode because the task writes its sheet over it.
            File crop = new File(app.getExternalCacheDir(), "editImage.tmp");
            Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xFFE02020);
            try (FileOutputStream out = new FileOutputStream(crop)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            new ImageLayoutTask(app, null, mode).processImage(Uri.fromFile(crop));

            Bitmap sheet = BitmapFactory.decodeFile(crop.getPath());
            assertEquals(1056, sheet.getWidth());
            assertEquals(1664, sheet.getHeight());
            List<Rect> copies = copies(sheet);
            assertEquals("copies of size " + mode, sizes[mode][2], copies.size());
            // Expected copy size in pixels, with widths scaled by 1056 px over 50 mm and heights
            // by 1605.12 px over 76 mm; for example mode 0, 22 by 32 mm, gives round(464.64) = 465
            // by round(675.84) = 676.
            int w = Math.round(1056f * sizes[mode][0] / 50), h = Math.round(1605.12f * sizes[mode][1] / 76);
            // Four copies have their cut lines 10 px out, fewer 5 px.
            int cut = copies.size() == 4 ? 10 : 5;
            for (Rect copy : copies) {
                // A copy turned on its side swaps the expected width and height; the +1 counts the
                // inclusive right edge, and 2 px of tolerance covers rounding and JPEG edges.
                assertEquals("width of size " + mode, sizes[mode][3] == 1 ? h : w, copy.width() + 1, 2);
                assertEquals("height of size " + mode, sizes[mode][3] == 1 ? w : h, copy.height() + 1, 2);
                int dashes = 0;
                for (int x = copy.left; x <= copy.right; x++) {
                    // Samples the row cut pixels above the copy's top edge, across its full width.
                    dashes += gray(sheet.getPixel(x, copy.top - cut)) ? 1 : 0;
                }
                // More than a third of that row gray counts as a dashed line rather than stray
                // pixels.
                assertTrue("cut line of size " + mode, dashes > copy.width() / 3);
            }
        }
    }

    @Test
    public void unreadablePhotoIsKeptAndPhotoOfTheCopySizeIsLaidOutAfterItsScreenIsGone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File crop = new File(app.getExternalCacheDir(), "editImage.tmp");
        try (FileOutputStream out = new FileOutputStream(crop)) {
            out.write("not a photo".getBytes());
        }
        // Content that is not a photo gives null, and the file is left in place.
        assertNull(new ImageLayoutTask(app, null, 0).processImage(Uri.fromFile(crop)));
        assertTrue(crop.exists());

        // A photo already 465 x 676, the size of a 22 x 32 copy; the screen that started the task
        // is collected before it runs.
        Bitmap photo = Bitmap.createBitmap(465, 676, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFE02020);
        try (FileOutputStream out = new FileOutputStream(crop)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ImageLayoutTask task = new ImageLayoutTask(new ContextWrapper(app), null, 0);
        // Asks for a collection before the task runs, so the result must not rest on the
        // ContextWrapper still being reachable.
        System.gc();
        assertEquals(Uri.fromFile(crop), task.processImage(Uri.fromFile(crop)));
        // A photo already at copy size is still laid out, giving the four copies of mode 0.
        assertEquals(4, copies(BitmapFactory.decodeFile(crop.getPath())).size());
    }
}
