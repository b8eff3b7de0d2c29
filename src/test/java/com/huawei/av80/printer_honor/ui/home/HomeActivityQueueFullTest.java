/*
 * Checks how Home reacts when the shared print queue is at its limit of fifteen jobs. Each test
 * fills the singleton queue before building HomeActivity, so Home starts over a full queue and
 * must show the album card as not clickable. The test then posts a bus event and checks that the
 * card becomes clickable again. The queue outlives each test, so tearDown destroys the screen and
 * then empties the queue.
 */
package com.huawei.av80.printer_honor.ui.home;

import android.view.View;
import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.ui.printqueue.PrintQueueManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.emptyQueue;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.freshPrinterLayer;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.image;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.job;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Home over a full print queue, under MyApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityQueueFullTest {

    /**
     * The queue is a process-wide singleton, so jobs left by one test would carry into the next
     * unless tearDown empties it.
     */
    private final PrintQueueHandler queue = PrintQueueHandler.getInstance();
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        freshPrinterLayer();
    }

    @After
    public void tearDown() {
        // Relies on each test having built home before it ends.
        home.destroy();
        emptyQueue();
    }

    @Test
    public void queueHoldsFifteenJobsAndHomeDisablesTheCardsWithItsToastUntilOneLeaves() throws Exception {
        File photo = image("photo");
        // Sixteen adds against a limit of fifteen: the last add is refused, so the count stops at
        // 15 and the manager's status turns to ERROR_QUEUE_FULL.
        for (int i = 0; i < 16; i++) {
            queue.addPrintItem(job(photo, 1));
        }
        assertEquals(15, queue.getPrintJobCount());
        assertEquals(PrintQueueDef.ERROR_QUEUE_FULL, PrintQueueManager.getInstance().getPrinterStatus());

        // Home is built after the queue is full, so it must read the full state when it starts and
        // show full_toast.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        View album = home.get().findViewById(R.id.album_print);
        assertFalse(album.isClickable());
        assertEquals(home.get().getString(R.string.full_toast), ShadowToast.getTextOfLatestToast());

        // Posting this event with the uuid of the last job (index 14) removes one job; the album
        // card then becomes clickable again and the status resets to 0.
        BusEvent delete = new BusEvent(34952);
        delete.setData(queue.getPrintJob(14).getUuid());
        EventBusHelper.post(delete);
        assertTrue(album.isClickable());
        assertEquals(0, PrintQueueManager.getInstance().getPrinterStatus());
    }

    @Test
    public void aFullQueueWhoseJobsAreAllPrintedLeavesAtOnceOnADisconnectAndHomeEnablesTheCards() throws Exception {
        File photo = image("photo");
        // Fifteen jobs fill the queue exactly, without the refused sixteenth add of the first
        // test.
        for (int i = 0; i < 15; i++) {
            queue.addPrintItem(job(photo, 0));
        }
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        View album = home.get().findViewById(R.id.album_print);
        assertFalse(album.isClickable());

        // Posting event 328 removes all fifteen jobs in one step, and Home re-enables the album
        // card in response.
        EventBusHelper.post(new BusEvent(328));
        assertEquals(0, queue.getPrintJobCount());
        assertTrue(album.isClickable());
    }
}
