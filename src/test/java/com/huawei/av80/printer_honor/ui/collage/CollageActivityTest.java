/*
 * Drives the collage flow end to end with native graphics. Home's puzzle button opens the album
 * gallery, the picked paths open CollageActivity, and its puzzle view is drawn into a bitmap and
 * sampled. The samples prove the layout, swapping by drag, the border step and the export handed
 * to the print preview. PhotoFlow.started fetches the intent the previous screen launched and
 * settle lets background loading run, so each step must follow the previous screen's launch. A
 * second test checks that an unreadable path makes the screen finish.
 */
package com.huawei.av80.printer_honor.ui.collage;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.PhotoFlow;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.xiaopo.flying.puzzle.SquarePuzzleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static com.huawei.av80.printer_honor.ui.PhotoFlow.settle;
import static com.huawei.av80.printer_honor.ui.PhotoFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {

    /**
     * Writes a 300 x 200 photo of a single colour into the app's external cache and returns its
     * path, so each collage piece can be recognised by its colour.
     */
    private static String photo(String name, int colour) throws Exception {
        return PhotoFlow.photo(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name), 300, 200, colour, colour).getPath();
    }

    /** The colours drawn at points given as fractions of the view, rounded to the photos' pure colours. */
    private static Integer[] colours(View view, float... xy) {
        // Draws the view into an offscreen bitmap of its own size. The view must already be laid
        // out, because a zero width makes Bitmap.createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Coordinates come in x, y pairs, so there are half as many colours as numbers, and an odd
        // trailing number is ignored.
        Integer[] colours = new Integer[xy.length / 2];
        for (int i = 0; i < colours.length; i++) {
            // The 0xFF808080 mask keeps alpha and the top bit of each channel, so a colour near
            // pure red still rounds to it; for example 0xFFF81208 becomes 0xFF800000.
            colours[i] = bitmap.getPixel((int) (xy[2 * i] * view.getWidth()), (int) (xy[2 * i + 1] * view.getHeight())) & 0xFF808080;
        }
        return colours;
    }

    private static void touch(View view, int action, float x, float y) {
        // Fractions of the view are scaled to pixels, with both the down time and the event time
        // set to now. The event is recycled once dispatched, which returns it to MotionEvent's
        // pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                x * view.getWidth(), y * view.getHeight(), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void threePhotosAreLaidOutSwappedBorderedAndSentToThePreview() throws Exception {
        Application app = PhotoFlow.phone();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(photo("r.jpg", 0xFFFF0000), photo("g.jpg", 0xFF00FF00), photo("b.jpg", 0xFF0000FF)));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.puzzle_print).performClick();
        AlbumGalleryActivity gallery = Robolectric.buildActivity(AlbumGalleryActivity.class, started(AlbumGalleryActivity.class)).setup().get();
        gallery.sendPhotoList(paths);
        CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, started(CollageActivity.class)).setup().get();
        // Photos load off the main thread. The loop settles up to 100 times until three pieces
        // exist, so a slow load fails on the asserts below instead of hanging.
        for (int i = 0; i < 100 && collage.pieces.size() < 3; i++) {
            settle();
        }
        // Once loading has finished, the progress dialog must be gone.
        assertNull(collage.getSupportFragmentManager().findFragmentByTag("progressbar"));
        RecyclerView styles = collage.findViewById(R.id.recycleView);
        // Seven layout styles are offered for three photos.
        assertEquals(7, styles.getAdapter().getItemCount());

        // The first style for three: the top half, the bottom half in two columns, one photo each.
        SquarePuzzleView puzzle = collage.findViewById(R.id.puzzle_view);
        // Samples the middle of the top half and the centres of the two bottom quarters. Three
        // distinct colours mean one photo in each area.
        Integer[] before = colours(puzzle, .5f, .25f, .25f, .75f, .75f, .75f);
        assertEquals(3, new HashSet<>(Arrays.asList(before)).size());
        // A piece dropped on another area swaps with it.
        touch(puzzle, MotionEvent.ACTION_DOWN, .5f, .25f);
        touch(puzzle, MotionEvent.ACTION_MOVE, .25f, .75f);
        touch(puzzle, MotionEvent.ACTION_UP, .25f, .75f);
        settle();
        // After the top piece is dragged onto the bottom-left one, the first two colours trade
        // places and the third stays.
        assertEquals(Arrays.asList(before[1], before[0], before[2]), Arrays.asList(colours(puzzle, .5f, .25f, .25f, .75f, .75f, .75f)));

        // The second style: the left half, the right half in two rows.
        styles.getChildAt(1).performClick();
        settle();
        // Samples the left half and the two right quarters of the second layout.
        assertEquals(3, new HashSet<>(Arrays.asList(colours(puzzle, .25f, .5f, .75f, .25f, .75f, .75f))).size());

        // The border button steps the padding: the corner is left blank and the label names it.
        TextView label = collage.findViewById(R.id.button_text);
        ((View) label.getParent()).performClick();
        // One step of the button changes the label to C06007_02.
        assertEquals(collage.getString(R.string.C06007_02), label.getText().toString());
        // The corner pixel masks to 0, fully transparent, because the padding leaves it undrawn.
        assertEquals(0, (int) colours(puzzle, 0, 0)[0]);

        // A save that fails (a file stands where the cache folder goes) leaves the check item working.
        File cache = app.getExternalCacheDir(), moved = new File(cache.getPath() + ".moved");
        // Replaces the cache folder with a plain file so that writing the export fails. The &&
        // makes a failed setup fail the test.
        assertTrue(cache.renameTo(moved) && cache.createNewFile());
        ((Toolbar) collage.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.check, 0);
        // A failed save starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Restores the folder. The same menu item must then still work and launch the preview.
        assertTrue(cache.delete() && moved.renameTo(cache));
        ((Toolbar) collage.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.check, 0);
        Intent toPreview = started(PrintPreviewActivity.class);
        Bitmap exported = BitmapFactory.decodeFile(toPreview.getStringExtra("ARG_RES_PATH"));
        // The export has exactly the puzzle view's pixel size.
        assertEquals(puzzle.getWidth(), exported.getWidth());
        assertEquals(puzzle.getHeight(), exported.getHeight());
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, toPreview).setup().get();
        assertEquals(false, preview.isFinishing());
    }

    @Test
    public void aPhotoThatDoesNotLoadClosesTheScreen() throws Exception {
        Application app = PhotoFlow.phone();
        // The second path names a file that is never written.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(photo("r.jpg", 0xFFFF0000), new File(app.getExternalCacheDir(), "gone.jpg").getPath()));
        // Starts the collage directly with the photo_path extra, skipping Home and the gallery.
        CollageActivity collage = Robolectric.buildActivity(CollageActivity.class,
                new Intent(app, CollageActivity.class).putStringArrayListExtra("photo_path", paths)).setup().get();
        // Waits up to 100 settles for the failed load to close the screen.
        for (int i = 0; i < 100 && !collage.isFinishing(); i++) {
            settle();
        }
        assertTrue(collage.isFinishing());
    }
}
