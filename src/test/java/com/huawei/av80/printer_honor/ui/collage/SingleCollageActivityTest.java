/*
 * Follows the single-photo collage path. Home's puzzle button opens the gallery, a photo is picked
 * on its second tab, and SingleCollageActivity rotates it and saves it with OK. The print preview
 * then queues four jobs for the saved image. A second test gives ImageSplitTask bytes that are not
 * an image and checks that it reports one empty tile list and keeps the file.
 */
package com.huawei.av80.printer_honor.ui.collage;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.image.ImageSplitTask;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.ui.PhotoFlow;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.huawei.av80.printer_honor.ui.PhotoFlow.settle;
import static com.huawei.av80.printer_honor.ui.PhotoFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleCollageActivityTest {

    @Test
    public void secondTabPhotoIsSavedInItsFrameAndPrintedAsASplit() throws Exception {
        Application app = PhotoFlow.phone();
        // A single-colour 300 x 200 landscape photo, so any pixel of the saved frame can be
        // checked against that colour.
        File file = PhotoFlow.photo(new File(app.getExternalCacheDir(), "photo.jpg"), 300, 200, 0xFF3868C8, 0xFF3868C8);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.puzzle_print).performClick();
        AlbumGalleryActivity gallery = Robolectric.buildActivity(AlbumGalleryActivity.class, started(AlbumGalleryActivity.class)).setup().get();
        ((TabLayout) gallery.findViewById(R.id.tabs)).getTabAt(1).select();
        gallery.dispatchPhotoPath(file.getPath());
        SingleCollageActivity single = Robolectric.buildActivity(SingleCollageActivity.class, started(SingleCollageActivity.class)).setup().get();
        settle();
        // One settle is enough for the loading dialog to go.
        assertNull(single.getSupportFragmentManager().findFragmentByTag("loadImageProgress"));

        // The rotate item turns the photo in its frame and back.
        UCropView cropView = single.findViewById(R.id.singleCollageUCropView);
        RecyclerView bar = single.findViewById(R.id.singleCollageBar);
        // The first bar item rotates the photo. A second tap brings the angle back to 0, so it
        // toggles between 0 and 90 rather than adding up.
        bar.getChildAt(0).performClick();
        settle();
        assertEquals(90f, cropView.getCropImageView().getCurrentAngle(), 0.01f);
        bar.getChildAt(0).performClick();
        settle();
        assertEquals(0f, cropView.getCropImageView().getCurrentAngle(), 0.01f);

        // OK saves what the landscape frame holds, the photo edge to edge.
        ((Toolbar) single.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.item_single_collage, 0);
        settle();
        Intent toPreview = started(PrintPreviewActivity.class);
        // getIntExtra defaults to 0, so a missing extra also fails this check.
        assertEquals(2, toPreview.getIntExtra("ARG_PRINT_TYPE", 0));
        Bitmap saved = BitmapFactory.decodeFile(toPreview.getStringExtra("ARG_RES_PATH"));
        // Width over height must be about 1.5758, within 0.03, which is the landscape frame's
        // shape.
        assertEquals(1.5758f, (float) saved.getWidth() / saved.getHeight(), 0.03f);
        // The 0xFFF0F0F0 mask drops each channel's low four bits, so the photo's 0xFF3868C8 reads
        // as 0xFF3060C0 despite JPEG rounding. Pixel (1, 1) shows that the photo reaches the edge.
        assertEquals(0xFF3060C0, saved.getPixel(1, 1) & 0xFFF0F0F0);

        // Printing splits it into four jobs.
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, toPreview).setup().get();
        settle();
        // Counts the jobs before printing, so entries left in the shared queue by earlier tests
        // don't affect the +4 check.
        int queued = PrintQueueHandler.getInstance().getPrintJobCount();
        ((Toolbar) preview.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.item_start_print, 0);
        settle();
        assertEquals(queued + 4, PrintQueueHandler.getInstance().getPrintJobCount());
    }

    @Test
    public void imageThatCannotBeReadIsKeptAndGivesNoTiles() throws Exception {
        Application app = PhotoFlow.phone();
        File file = new File(app.getExternalCacheDir(), "editImage.tmp");
        // Text bytes under an image file name, so decoding fails.
        Files.write(file.toPath(), "not a photo".getBytes());
        List<List<String>> tiles = new ArrayList<>();
        // tiles::add records every result the task reports.
        new ImageSplitTask(app, tiles::add).execute(Uri.fromFile(file));
        settle();
        // Exactly one callback arrives, carrying an empty list: a failed split still reports
        // instead of staying silent.
        assertEquals("[[]]", tiles.toString());
        // The unreadable source is not deleted.
        assertTrue(file.exists());
    }
}
