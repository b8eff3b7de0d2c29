/*
 * Drives PrintPreviewActivity under Robolectric for several print types and checks what it puts in
 * PrintQueueHandler and which activity it starts next. Each test registers a job of one print type
 * with PrintJobManager, starts the preview on a freshly drawn 400x600 red and blue photo, and
 * waits for the crop view to show it. Tapping the start-print menu item crops the photo and queues
 * the result. The preview then finishes and starts the print queue when a printer is connected,
 * and Home otherwise. The queue is emptied before each test, so job counts and indexes start at
 * zero.
 */
package com.huawei.av80.printer_honor.ui.editor.printpreview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.queue.PrintJob;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest;
import com.huawei.av80.printer_honor.ui.PhotoFlow;
import com.huawei.av80.printer_honor.ui.ar.arprint.ArPrintTask;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.huawei.av80.printer_honor.ui.printqueue.PrintQueueActivity;
import com.huawei.av80.printer_honor.util.job.PrintJobManager;
import com.huawei.av80.printer_honor.widget.CommonDialog;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static com.huawei.av80.printer_honor.ui.PhotoFlow.assertColour;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.until;
import static com.huawei.av80.printer_honor.ui.PhotoFlow.colourAt;
import static com.huawei.av80.printer_honor.ui.PhotoFlow.tapMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The print preview as the collage, single collage, ID photo, card and AR flows open it, each with
 * its flow's job in PrintJobManager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPreviewActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // PrintQueueHandler is a shared singleton, so jobs left by an earlier test would shift
        // every count and index checked below.
        PrintQueueHandlerTest.emptyQueue();
    }

    /**
     * Returns the preview once its crop view holds a drawable. flow is the print type of the job
     * registered for it, and extras are copied into the starting intent beside the photo path.
     */
    private PrintPreviewActivity open(int flow, Intent extras) throws Exception {
        // The job goes into PrintJobManager before the activity is built, so the preview finds its
        // flow's job when it starts. Each call adds one more job.
        PrintJobManager.getInstance().addJob(new com.huawei.av80.printer_honor.util.job.PrintJob.Builder()
                .setPrintType(flow).build());
        // Every test crops the same collage.jpg, 400 wide and 600 high in red and blue, so tile
        // sizes and colours can be checked.
        File photo = PhotoFlow.photo(new File(app.getExternalCacheDir(), "collage.jpg"), 400, 600, Color.RED, Color.BLUE);
        Intent intent = new Intent(app, PrintPreviewActivity.class).putExtras(extras).putExtra("ARG_RES_PATH", photo.getPath());
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, intent).setup().get();
        // The drawable is not yet in the crop view when setup returns, so the test waits for it
        // before any menu tap.
        until(() -> ((UCropView) preview.findViewById(R.id.printPreviewUCropView)).getCropImageView().getDrawable() != null);
        return preview;
    }

    /**
     * Waits for the preview to finish before reading the next started activity, which must be
     * HomeActivity.
     */
    private static void assertLeftForHome(PrintPreviewActivity preview) {
        until(preview::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void collagePrintQueuesTheCropWithItsCopiesAndOpensTheQueueWhileConnected() throws Exception {
        // A fresh printer layer and a connection make the preview open the print queue instead of
        // Home. The finally block empties the queue and switches the printer off, so later tests
        // start unconnected.
        PrintQueueHandlerTest.freshPrinterLayer();
        PrintQueueHandlerTest.connect();
        try {
            PrintPreviewActivity preview = open(4, new Intent());
            // btn_add raises the copy count, so the queued job carries a repeat number of 2.
            preview.findViewById(R.id.btn_add).performClick();
            tapMenu(preview, R.id.item_start_print);
            until(preview::isFinishing);
            assertEquals(PrintQueueActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

            assertEquals(1, PrintQueueHandler.getInstance().getPrintJobCount());
            PrintJob job = PrintQueueHandler.getInstance().getPrintJob(0);
            assertEquals(1, job.getType());
            assertEquals(2, job.getRepeatNum());
            int[] size = PhotoFlow.size(job.getImageList().get(0).getPath());
            // The queued crop keeps the 1056:1664 proportion, about 0.635, within 0.01. The
            // 400x600 source has a proportion of about 0.667.
            assertEquals(1056f / 1664, (float) size[0] / size[1], 0.01f);
        } finally {
            PrintQueueHandlerTest.emptyQueue();
            PrintQueueHandlerTest.switchOff();
        }
    }

    @Test
    public void singleCollageSplitsThePhotoIntoFourTilesAndQueuesFourJobs() throws Exception {
        // ARG_PRINT_TYPE 2 selects the split, which also hides the copy count.
        PrintPreviewActivity preview = open(4, new Intent().putExtra("ARG_PRINT_TYPE", 2));
        assertEquals(View.GONE, preview.findViewById(R.id.print_count).getVisibility());
        tapMenu(preview, R.id.item_start_print);
        assertLeftForHome(preview);

        assertFalse(new File(app.getExternalCacheDir(), "collage.jpg").exists());
        assertEquals(4, PrintQueueHandler.getInstance().getPrintJobCount());
        // Each tile is a quarter of the 400x600 photo, 200x300, and is queued once as type 1.
        // Their centres alternate red and blue in queue order.
        int[] left = {Color.RED, Color.BLUE, Color.RED, Color.BLUE};
        for (int i = 0; i < 4; i++) {
            PrintJob job = PrintQueueHandler.getInstance().getPrintJob(i);
            assertEquals(1, job.getType());
            assertEquals(1, job.getRepeatNum());
            String tile = job.getImageList().get(0).getPath();
            assertArrayEquals(new int[]{200, 300}, PhotoFlow.size(tile));
            assertColour(left[i], colourAt(tile, 0.5f, 0.5f));
        }
    }

    @Test
    public void splitIsRefusedWhenTheQueueHasNoRoomForFourJobs() throws Exception {
        // Twelve queued jobs leave too little room for the four the split would add.
        for (int i = 0; i < 12; i++) {
            PrintQueueHandler.getInstance().addPrintItem(new PrintJob(new ArrayList<>(Collections.singletonList("queued" + i)), 0, 1));
        }
        PrintPreviewActivity preview = open(4, new Intent().putExtra("ARG_PRINT_TYPE", 2));
        tapMenu(preview, R.id.item_start_print);
        // Idling the main looper lets the dialog fragment be added before it is looked up.
        shadowOf(preview.getMainLooper()).idle();

        // The refusal shows error1 and never opens the progress bar. It leaves the queue at 12 and
        // keeps the preview open.
        CommonDialog dialog = (CommonDialog) preview.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(preview.getString(R.string.error1), ((TextView) dialog.getView().findViewById(R.id.dialog_common_message)).getText().toString());
        assertNull(preview.getSupportFragmentManager().findFragmentByTag("progressbar"));
        assertEquals(12, PrintQueueHandler.getInstance().getPrintJobCount());
        assertFalse(preview.isFinishing());
    }

    @Test
    public void eachFlowQueuesItsPrintAsItsQueueType() throws Exception {
        // flows 0 AR (its own print type, with the video the photo was taken from), 1 album, 2 ID
        // photo, 3 business card; queue types 4 AR, 0 gallery, 2 ID photo, 3 card
        File video = new File(app.getExternalCacheDir(), "clip.mp4");
        // The AR flow gets a video file that exists, paired through ArPrintTask with the photo's
        // path.
        video.createNewFile();
        ArPrintTask.getInstance().setContent(video.getPath(), new File(app.getExternalCacheDir(), "collage.jpg").getPath());
        int[] queueTypes = {4, 0, 2, 3};
        for (int flow = 0; flow < 4; flow++) {
            PrintPreviewActivity preview = open(flow, new Intent().putExtra("ARG_PRINT_TYPE", flow == 0 ? 1 : 0));
            tapMenu(preview, R.id.item_start_print);
            until(preview::isFinishing);
            // Each pass adds one job to the shared queue, so the job of flow n sits at index n.
            assertEquals(queueTypes[flow], PrintQueueHandler.getInstance().getPrintJob(flow).getType());
        }
    }

    @Test
    public void aCropThatFailsClosesTheProgressWithAMessage() throws Exception {
        PrintPreviewActivity preview = open(4, new Intent());
        // A folder created at the crop's output path makes writing the cropped image fail.
        new File(((UCropView) preview.findViewById(R.id.printPreviewUCropView)).getCropImageView().getImageOutputPath()).mkdirs();
        tapMenu(preview, R.id.item_start_print);
        // The failure shows photo_print_failed as a toast, closes the progress bar and queues
        // nothing.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(preview.getString(R.string.photo_print_failed), ShadowToast.getTextOfLatestToast());
        assertNull(preview.getSupportFragmentManager().findFragmentByTag("progressbar"));
        assertEquals(0, PrintQueueHandler.getInstance().getPrintJobCount());
    }
}
