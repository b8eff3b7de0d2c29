/*
 * Tests the AR print flow that lists videos, opens the print preview for a chosen one and sends
 * its frame to the printer. Phone makes the app start on Home by storing the guide and contract
 * flags in its preferences. Every test runs MediaStoreStandIn.install() before creating videos
 * with video(). Screen qualifiers and native graphics are fixed for the whole class, while the
 * first test swaps in LaterStart.Granted as its application.
 */
package com.huawei.av80.printer_honor.ui.ar.arprint.videochoose;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.LaterStart;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.ui.gallery.MediaStoreStandIn;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.huawei.av80.printer_honor.AppStart.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = VideoChooseActivityTest.Phone.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoChooseActivityTest {

    /**
     * The phone after the guide and the contract: the app starts on Home.
     */
    public static class Phone extends AppStart.Phone {
        @Override
        protected String prefs() {
            // The JSON nests both flags, set true, under the ui.home.LaunchActivity key.
            return "{\"ui.home.LaunchActivity\": {\"isPlayedBefore\": true, \"isContractOK\": true}}";
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppStart.Run run = new AppStart.Run(false);

    @Before
    public void setUp() {
        MediaStoreStandIn.install();
    }

    private int listed() {
        // Counts the entries of the RV_Gallery list on the top screen; it fails with a cast or
        // null error when another screen is on top.
        return ((RecyclerView) run.top().findViewById(R.id.RV_Gallery)).getAdapter().getItemCount();
    }

    @Test
    @Config(application = LaterStart.Granted.class)
    public void arPrintCardPrintsAFrameOfTheChosenVideo() throws Exception {
        // Two videos are made, yet after the ar_print tap the list is expected to hold only one of
        // them.
        video("short.mp4", 5000);
        video("long.mp4", 12000);
        try {
            run.launch().tap("ar_print");
            assertEquals(1, listed());
            // the frame is a small image, as the start's photos are, and the connected printer prints it
            run.tap("video_item").tap("item_start_print");
            // Waits on the printer's own count, so the test passes only after one frame has
            // actually been printed.
            LaterStart.until(30, () -> AppStart.Phone.printer.getTotalPrinted() == 1);
        } finally {
            // LaterStart.finish runs even when an assert fails, so the launched app does not
            // outlive this test.
            LaterStart.finish(run);
        }
    }

    @Test
    public void videoDeletedBeforePrintingGoesHome() throws Exception {
        File video = video("clip.mp4", 8000);
        try {
            run.open(new Intent(app, VideoChooseActivity.class)).tap("video_item");
            assertTrue(run.top() instanceof PrintPreviewActivity);
            // The file is removed only after the preview is open, so it is the print step, not the
            // list, that finds it missing.
            video.delete();
            run.tap("item_start_print");
            assertTrue(run.screen().contains(app.getString(R.string.AR_print_delete_context)));
            run.tap("dialog_common_positive");
            // Confirming the dialog leads back to Home rather than to the list.
            assertTrue(run.top() instanceof HomeActivity);
        } finally {
            run.close();
        }
    }

    @Test
    public void videoGoneFromItsPathOnlyGivesTheToast() throws Exception {
        // The file is gone before the screen opens, yet a video_item is still shown to tap.
        video("gone.mp4", 8000).delete();
        try {
            run.open(new Intent(app, VideoChooseActivity.class)).tap("video_item");
            // The tap neither opens the preview nor leaves the screen; the T011 toast is the only
            // sign.
            assertTrue(run.top() instanceof VideoChooseActivity);
            assertEquals(app.getString(R.string.T011), ShadowToast.getTextOfLatestToast());
        } finally {
            run.close();
        }
    }
}
