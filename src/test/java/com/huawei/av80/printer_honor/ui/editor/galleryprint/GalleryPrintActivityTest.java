/*
 * Tests GalleryPrintActivity, the album flow's edit screen. Each editor on its bar is opened for a
 * result and worked in, and the image it returns is checked by sampling colours. Printing then
 * queues one job cropped to the print size with the chosen number of copies. Other tests cover the
 * copy limits, low storage, crops that cannot be saved, a submitter left over from a destroyed
 * screen, the filter screen's cleanup and a seek bar built in code. setUp empties the shared print
 * queue and reports ample storage before each test, and a test may lower the storage afterwards.
 */
package com.huawei.av80.printer_honor.ui.editor.galleryprint;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.queue.PrintJob;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest;
import com.huawei.av80.printer_honor.ui.PhotoFlow;
import com.huawei.av80.printer_honor.ui.editor.PrintJobSubmitter;
import com.huawei.av80.printer_honor.ui.editor.filterview.FilterActivity;
import com.huawei.av80.printer_honor.ui.editor.filterview.GpuStandIn;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.FilterManager;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.huawei.av80.printer_honor.widget.CenterSeekBar;
import com.huawei.av80.printer_honor.widget.CommonDialog;
import com.yalantis.ucrop.view.UCropView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.Consumer;

import static com.huawei.av80.printer_honor.ui.PhotoFlow.assertColour;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.until;
import static com.huawei.av80.printer_honor.ui.PhotoFlow.colourAt;
import static com.huawei.av80.printer_honor.ui.PhotoFlow.tapMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edit screen as the gallery opens it for the album flow, with the photo it hands on, on a
 * phone-sized screen (uCrop decodes photos up to the screen's diagonal).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp", shadows = GpuStandIn.class)
public class GalleryPrintActivityTest {

    /**
     * The Robolectric application, used for the cache folder, storage stats and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PrintQueueHandlerTest.emptyQueue();
        // Registers 50000 free and available blocks for the cache folder so the storage check
        // passes. The low-storage test registers smaller numbers over these.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 100000, 50000, 50000);
    }

    private GalleryPrintActivity open(int width, int height) throws Exception {
        // The photo is red on one side and blue on the other, so turns, flips and filters show in
        // where each colour lies.
        File photo = PhotoFlow.photo(new File(app.getExternalCacheDir(), "TempPhoto.tmp"), width, height, Color.RED, Color.BLUE);
        Intent intent = new Intent(app, GalleryPrintActivity.class).putExtra("ARG_RES_PATH", photo.getPath());
        GalleryPrintActivity gallery = Robolectric.buildActivity(GalleryPrintActivity.class, intent).setup().get();
        // The photo loads off the main thread, so the helper waits until the crop view holds a
        // drawable.
        until(() -> shown(gallery) != null);
        return gallery;
    }

    private static Object shown(GalleryPrintActivity gallery) {
        // The crop image view's drawable stays null until the photo has loaded.
        return ((UCropView) gallery.findViewById(R.id.uCropView)).getCropImageView().getDrawable();
    }

    private static void idle(int millis) {
        // Advances the main looper's clock by the given time, running any delayed tasks that fall
        // due.
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Opens the editor at this place of the bar, lets the person work in it, hands its result back
     * and waits for the edit screen to show it. Returns the edited image's path, or null.
     */
    private String edit(GalleryPrintActivity gallery, int position, Consumer<AppCompatActivity> work) throws Exception {
        ((RecyclerView) gallery.findViewById(R.id.editorBar)).getChildAt(position).performClick();
        // The editor must have been started with its bar position as the request code, which is
        // how the gallery tells results apart.
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(position, started.requestCode);
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> screen = (Class<? extends AppCompatActivity>) Class.forName(started.intent.getComponent().getClassName());
        AppCompatActivity editor = Robolectric.buildActivity(screen, started.intent).setup().get();
        // Waits for the editor's loading dialog to go, then lets another half second of
        // main-looper time pass before the work starts.
        until(() -> editor.getSupportFragmentManager().findFragmentByTag("loadImageProgress") == null);
        idle(500);
        work.accept(editor);
        until(editor::isFinishing);
        Intent result = shadowOf(editor).getResultIntent();
        // Hands the editor's result code and intent back to the gallery, as onActivityResult would
        // receive them.
        shadowOf(gallery).receiveResult(started.intent, shadowOf(editor).getResultCode(), result);
        // A null result intent means no new image came back, so there is nothing to wait for.
        if (result == null) {
            return null;
        }
        // The gallery reloads the returned image, so the helper waits for its drawable before
        // returning the path.
        until(() -> shown(gallery) != null);
        return result.getStringExtra("ARG_RES_PATH");
    }

    private void gl() {
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its high 16 bits, so 0x20000 reports GL ES
        // 2.0. The filter editor needs this version to offer its filters.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** A folder where the crop view writes its crop, so the crop cannot be saved. */
    private static void blockCrop(Activity screen, int cropView) {
        // mkdirs makes a folder at the output file's path, so writing the crop there fails.
        new File(((UCropView) screen.findViewById(cropView)).getCropImageView().getImageOutputPath()).mkdirs();
    }

    private static View item(Activity editor, int list, int position) {
        return ((RecyclerView) editor.findViewById(list)).getChildAt(position);
    }

    @Test
    public void eachEditorReturnsItsImageAndPrintQueuesTheEditedCrop() throws Exception {
        GalleryPrintActivity gallery = open(1200, 800);

        String portrait = edit(gallery, 0, editor -> {
            // Picks the first orientation and idles so the change applies before confirming.
            item(editor, R.id.orientationBar, 0).performClick();
            idle(300);
            tapMenu(editor, R.id.item_orientation);
        });
        int[] size = PhotoFlow.size(portrait);
        // The first orientation turns the 1200 x 800 source into a result taller than it is wide.
        assertTrue(size[1] > size[0]);

        // A quarter turn puts the photo's left (red) half at the bottom.
        String turned = edit(gallery, 1, editor -> {
            editor.findViewById(R.id.rotateButton).performClick();
            editor.findViewById(R.id.flipButton).performClick();
            tapMenu(editor, R.id.item_adjust);
        });
        assertColour(Color.BLUE, colourAt(turned, 0.5f, 0.35f));
        assertColour(Color.RED, colourAt(turned, 0.5f, 0.65f));

        // Filters are drawn by the phone's GPU (GL ES 2; here GpuStandIn): the nine are listed, and
        // the picked one's table (here one that inverts colours) is applied to the saved photo once.
        gl();
        String filtered = edit(gallery, 2, editor -> {
            assertEquals(9, ((RecyclerView) editor.findViewById(R.id.RV_Recycler_List)).getAdapter().getItemCount());
            // Builds a 512 x 512 lookup table as an 8 x 8 grid of 64 x 64 tiles. Red rises with x
            // inside a tile, green with y, and blue with the tile index, and every channel is
            // inverted. For example i = 0 (x 0, y 0) is white, and x = 63 gives red 0.
            int[] inverse = new int[512 * 512];
            for (int i = 0; i < inverse.length; i++) {
                int x = i % 512;
                int y = i / 512;
                inverse[i] = Color.rgb(255 - x % 64 * 255 / 63, 255 - y % 64 * 255 / 63, 255 - (y / 64 * 8 + x / 64) * 255 / 63);
            }
            // filterFactory is private, so reflection reaches it to replace filter 1's table
            // before that filter is picked.
            FilterManager filters = ReflectionHelpers.getField(editor, "filterFactory");
            filters.getFilter(1).setBitmap(Bitmap.createBitmap(inverse, 512, 512, Bitmap.Config.ARGB_8888));
            item(editor, R.id.RV_Recycler_List, 1).performClick();
            tapMenu(editor, R.id.item_ok);
        });
        // Inversion turns the blue top yellow and the red bottom cyan. Applying the table twice
        // would give back blue and red.
        assertColour(Color.YELLOW, colourAt(filtered, 0.5f, 0.35f));
        assertColour(Color.CYAN, colourAt(filtered, 0.5f, 0.65f));

        String framed = edit(gallery, 3, editor -> {
            item(editor, R.id.editorBar, 1).performClick();
            tapMenu(editor, R.id.item_ok);
        });
        // The second frame puts black at the left edge, half a percent in.
        assertColour(Color.BLACK, colourAt(framed, 0.005f, 0.5f));

        String stuck = edit(gallery, 4, editor -> {
            item(editor, R.id.editorBar, 2).performClick();
            tapMenu(editor, R.id.item_ok);
        });
        // The sticker's centre pixel, at (64, 64), must appear at the photo's centre.
        assertColour(BitmapFactory.decodeResource(app.getResources(), R.drawable.sticker_03).getPixel(64, 64),
                colourAt(stuck, 0.5f, 0.5f));

        // Green text, in the first font, over the middle of the photo.
        String written = edit(gallery, 5, editor -> {
            item(editor, R.id.RV_Recycler_List, 0).performClick();
            View colours = editor.findViewById(R.id.CPV_ColorPickerView);
            // A touch at 5.5/8 of the colour strip's width, one pixel down, picks the green that
            // is counted below.
            colours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, colours.getWidth() * 5.5f / 8, 1, 0));
            tapMenu(editor, R.id.item_ok);
        });
        android.graphics.Bitmap text = BitmapFactory.decodeFile(written);
        int green = 0;
        // Counts clearly green pixels in an 80 x 40 box around the centre. More than 20 shows that
        // the text was drawn there.
        for (int x = text.getWidth() / 2 - 40; x < text.getWidth() / 2 + 40; x++) {
            for (int y = text.getHeight() / 2 - 20; y < text.getHeight() / 2 + 20; y++) {
                int pixel = text.getPixel(x, y);
                green += Color.green(pixel) > 150 && Color.red(pixel) < 100 && Color.blue(pixel) < 100 ? 1 : 0;
            }
        }
        assertTrue(green > 20);

        // Two taps raise the copies from 1 to 3.
        gallery.findViewById(R.id.btn_add).performClick();
        gallery.findViewById(R.id.btn_add).performClick();
        tapMenu(gallery, R.id.item_start_print);
        until(gallery::isFinishing);

        assertEquals(1, PrintQueueHandler.getInstance().getPrintJobCount());
        PrintJob job = PrintQueueHandler.getInstance().getPrintJob(0);
        assertEquals(0, job.getType());
        // One job carries all three copies. Its image has the print ratio 1056:1664 and still has
        // the frame's black edge, so the edits reach the print.
        assertEquals(3, job.getRepeatNum());
        String printed = job.getImageList().get(0).getPath();
        size = PhotoFlow.size(printed);
        assertEquals(1056f / 1664, (float) size[0] / size[1], 0.01f);
        assertColour(Color.BLACK, colourAt(printed, 0.005f, 0.5f));

        // No printer connected: Home, in place of the whole task.
        Intent home = shadowOf(gallery).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Both flags are set, so Home starts as a new task that replaces the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void printCropsToThePrintSizeOfThePhotosOrientation() throws Exception {
        // One landscape and one portrait source. Each is printed at the print size turned to match
        // it. Jobs pile up in the queue across passes, so job i belongs to pass i.
        int[][] sources = {{2000, 1250}, {1250, 2000}};
        int[][] printed = {{1664, 1056}, {1056, 1664}};
        for (int i = 0; i < 2; i++) {
            GalleryPrintActivity gallery = open(sources[i][0], sources[i][1]);
            tapMenu(gallery, R.id.item_start_print);
            until(gallery::isFinishing);
            assertArrayEquals(printed[i], PhotoFlow.size(PrintQueueHandler.getInstance().getPrintJob(i).getImageList().get(0).getPath()));
        }
    }

    @Test
    public void tooLittleStorageShowsItsDialogAndPrintsNothing() throws Exception {
        GalleryPrintActivity gallery = open(600, 400);
        // Lowers the available blocks to 1000 only after opening, so only the print's check sees
        // the shortage.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 100000, 1000, 1000);
        tapMenu(gallery, R.id.item_start_print);
        idle(100);
        // The storage dialog shows, no progress dialog remains and nothing is queued.
        assertNotNull((CommonDialog) gallery.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(gallery.getSupportFragmentManager().findFragmentByTag("progressbar"));
        assertEquals(0, PrintQueueHandler.getInstance().getPrintJobCount());
    }

    @Test
    public void copiesStayBetweenOneAndFive() throws Exception {
        GalleryPrintActivity gallery = open(600, 400);
        android.widget.TextView count = gallery.findViewById(R.id.count);
        // Reducing from 1 leaves the count at 1.
        gallery.findViewById(R.id.btn_reduce).performClick();
        assertEquals("1", count.getText().toString());
        // Six adds from 1 stop at 5, and the last of them shows the limit toast.
        for (int i = 0; i < 6; i++) {
            gallery.findViewById(R.id.btn_add).performClick();
        }
        assertEquals("5", count.getText().toString());
        assertEquals("已达选择上限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCropThatFailsLeavesTheEditorsWithoutResultAndPrintWithAMessage() throws Exception {
        GalleryPrintActivity gallery = open(600, 400);
        // With its crop blocked, each editor finishes without a result intent, so edit returns
        // null and the gallery keeps its image.
        assertNull(edit(gallery, 0, editor -> {
            blockCrop(editor, R.id.orientationUCropView);
            tapMenu(editor, R.id.item_orientation);
        }));
        gl();
        assertNull(edit(gallery, 2, editor -> {
            blockCrop(editor, R.id.UV_UCropView);
            item(editor, R.id.RV_Recycler_List, 1).performClick();
            tapMenu(editor, R.id.item_ok);
        }));

        // Blocking the gallery's own crop makes printing fail with the photo_print_failed toast,
        // no progress dialog and no job.
        blockCrop(gallery, R.id.uCropView);
        tapMenu(gallery, R.id.item_start_print);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(gallery.getString(R.string.photo_print_failed), ShadowToast.getTextOfLatestToast());
        assertNull(gallery.getSupportFragmentManager().findFragmentByTag("progressbar"));
        assertEquals(0, PrintQueueHandler.getInstance().getPrintJobCount());
    }

    @Test
    public void aPrintOfAnEditorLeftBeforeItWasReadyIsNotQueuedWithTheNextOne() throws Exception {
        ActivityController<GalleryPrintActivity> left = Robolectric.buildActivity(GalleryPrintActivity.class,
                new Intent(app, GalleryPrintActivity.class).putExtra("ARG_RES_PATH", PhotoFlow.photo(
                        new File(app.getExternalCacheDir(), "left.jpg"), 600, 400, Color.RED, Color.BLUE).getPath())).setup();
        // A submitter made for a screen that is then destroyed. The next print must queue only its
        // own job, and the old submitter must not be left registered on the EventBus.
        PrintJobSubmitter stale = new PrintJobSubmitter(left.get(), Uri.fromFile(new File("left.jpg")), 1, 0);
        left.pause().stop().destroy();

        GalleryPrintActivity gallery = open(600, 400);
        tapMenu(gallery, R.id.item_start_print);
        until(gallery::isFinishing);
        assertEquals(1, PrintQueueHandler.getInstance().getPrintJobCount());
        assertFalse(EventBus.getDefault().isRegistered(stale));
    }

    @Test
    public void filterListWithoutAPhotoIsEmptyAndTheFiltersOfItsPreviewsAreFreed() throws Exception {
        gl();
        // Without a path extra, the filter list is empty.
        ActivityController<FilterActivity> none = Robolectric.buildActivity(FilterActivity.class).setup();
        assertEquals(0, ((RecyclerView) none.get().findViewById(R.id.RV_Recycler_List)).getAdapter().getItemCount());
        none.pause().stop().destroy();

        File photo = PhotoFlow.photo(new File(app.getExternalCacheDir(), "filter.jpg"), 600, 400, Color.RED, Color.BLUE);
        ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class,
                new Intent().putExtra("ARG_RES_PATH", Uri.fromFile(photo).toString())).setup();
        // Reflection reaches the adapter's preview loader and its filter manager to keep a
        // reference to filter 1's table. Destroying the screen must recycle that bitmap.
        Object previews = ReflectionHelpers.getField(((RecyclerView) filter.get().findViewById(R.id.RV_Recycler_List)).getAdapter(), "previewLoader");
        Bitmap table = ((FilterManager) ReflectionHelpers.getField(previews, "filterManager")).getFilter(1).getBitmap();
        filter.pause().stop().destroy();
        assertTrue(table.isRecycled());
    }

    @Test
    public void aCentreBarMadeInCodeDraws() {
        // Built without attributes, laid out at 500 x 50 and drawn once. The test passes as long
        // as drawing throws nothing.
        CenterSeekBar bar = new CenterSeekBar(app);
        bar.layout(0, 0, 500, 50);
        bar.draw(new Canvas(Bitmap.createBitmap(500, 50, Bitmap.Config.ARGB_8888)));
    }
}
