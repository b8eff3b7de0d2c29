/*
 * Exercises the print queue screen against the real queue singleton and the printer helpers from
 * PrintQueueHandlerTest. Each test adds jobs, opens a screen with open(), which also points rows
 * at that screen's list, and polls with until() while printing runs. The test object subscribes to
 * the event bus so that, on every sending-progress event, it records the first row's progress bar
 * value. Every screen opened is kept, so tearDown can destroy them all before the queue is emptied
 * and the printer is switched off.
 */
package com.huawei.av80.printer_honor.ui.printqueue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.queue.PrintJob;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.connect;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.emptyQueue;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.freshPrinterLayer;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.hungUp;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.image;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.job;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.printer;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.switchOff;
import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The print queue screen over the queue under MyApplication, with the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintQueueActivityTest {

    private final PrintQueueHandler queue = PrintQueueHandler.getInstance();
    /**
     * Every screen opened by open(), so tearDown can destroy each one, including screens that
     * finished themselves.
     */
    private final List<ActivityController<PrintQueueActivity>> screens = new ArrayList<>();
    /**
     * One entry per progress event: the first row's bar value, or -1 if the bar was not visible at
     * that moment.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Always the list of the most recently opened screen; both onEvent and the tests read rows
     * from it.
     */
    private RecyclerView rows;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        // Events are recorded only while rows are showing; progress that arrives with no visible
        // rows is ignored.
        if (event.getCode() == PrintQueueDef.EVENT_SENDING_PROGRESS_UPDATE && rows.getChildCount() > 0) {
            ProgressBar bar = rows.getChildAt(0).findViewById(R.id.progress_bar);
            progress.add(bar.getVisibility() == View.VISIBLE ? bar.getProgress() : -1);
        }
    }

    @Before
    public void setUp() throws Exception {
        freshPrinterLayer();
        // Registered before any screen opens, so progress events from the first send are caught.
        EventBusHelper.register(this);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<PrintQueueActivity> screen : screens) {
            screen.destroy();
        }
        emptyQueue();
        EventBusHelper.unregister(this);
        switchOff();
    }

    @Test
    public void listsJobsWithProgressDeletesOnlyAfterAskingAndGoesHomeWhenEmpty() throws Exception {
        connect();
        PrintJob photo = job(image("photo"), 2);
        queue.addPrintItem(photo);
        PrintJob card = job(image("card"), 1, PrintQueueDef.PRINT_QUEUE_TYPE_CARD);
        queue.addPrintItem(card);
        PrintQueueActivity screen = open();
        // Shown as the number of jobs in the queue over the limit of 15.
        assertEquals("2/15", text(screen, R.id.task_count));
        // Row 1 is the card job, added second; its subtitle shows 0 of its 1 copy sent.
        assertEquals(screen.getString(R.string.B02002_14), text(rows.getChildAt(1), R.id.title));
        assertEquals("等待传送... (0/1)", text(rows.getChildAt(1), R.id.subtitle));
        assertNotNull(((ImageView) rows.getChildAt(1).findViewById(R.id.thumbnail)).getDrawable());
        assertEquals(View.GONE, screen.findViewById(R.id.view_error_message).getVisibility());

        // Waits until the photo job, which has two copies, reports its first copy printing; by
        // then the last progress event must have shown the bar full at 100.
        until(() -> text(rows.getChildAt(0), R.id.subtitle).equals("打印中... (1/2)"));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Pressing delete only asks: the job count stays at 2 until the dialog's positive button
        // is clicked.
        rows.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        until(() -> dialog(screen) != null);
        assertEquals(2, queue.getPrintJobCount());
        // Confirming removes the card, leaving the photo job at index 0 and the counter at 1/15.
        dialog(screen).getDialog().findViewById(R.id.dialog_common_positive).performClick();
        assertEquals(1, queue.getPrintJobCount());
        assertEquals(photo, queue.getPrintJob(0));
        assertEquals("1/15", text(screen, R.id.task_count));
        // a delete of a job that has gone removes nothing
        BusEvent stale = new BusEvent(34952);
        stale.setData(card.getUuid());
        EventBusHelper.post(stale);
        assertEquals(1, queue.getPrintJobCount());

        until(() -> queue.getPrintJobCount() == 0);
        // Both printed copies come from the photo job, because the card was deleted before it was
        // sent.
        assertEquals(2, printer.getTotalPrinted());
        // Once the queue is empty, the screen starts Home and finishes.
        assertHome(screen);
    }

    @Test
    public void disconnectTakesJobsOfflineWithRemainingCopiesAndRetransmitSendsThemOnceBack() throws Exception {
        connect();
        PrintJob first = job(image("first"), 3);
        queue.addPrintItem(first);
        PrintQueueActivity screen = open();
        // One of the three copies is printed before the printer goes off.
        until(() -> printer.getTotalPrinted() == 1);
        printer.switchOff();
        until(() -> first.getState() == PrintQueueDef.PRINT_QUEUE_STATE_OFFLINE);
        // Three copies less the one printed leaves 2 to print when the job comes back.
        assertEquals(2, first.getRepeatNum());
        assertHome(screen);

        hungUp();
        printer.switchOn();
        connect();
        PrintJob second = job(image("second"), 1);
        queue.addPrintItem(second);
        // new jobs go ahead of the offline ones
        assertEquals(second, queue.getPrintJob(0));
        // Waits for the second job to print and leave; the offline first job stays in the queue.
        until(() -> queue.getPrintJobCount() == 1);
        screen = open();
        assertEquals("打印中断，点击重新传送", text(rows.getChildAt(0), R.id.subtitle));
        // Retransmit sends the offline job again.
        rows.getChildAt(0).findViewById(R.id.btn_retransmit).performClick();
        until(() -> queue.getPrintJobCount() == 0);
        // 4 printed copies in all: 1 of first before the switch-off, 1 of second, then first's
        // remaining 2.
        assertEquals(4, printer.getTotalPrinted());
    }

    @Test
    public void printerErrorsShowTheirBannerAndBackGoesHome() throws Exception {
        queue.addPrintItem(job(image("photo"), 1));
        // Each pair is a status to report and the string resource the banner must show for it.
        int[][] banners = {{-21, R.string.error6}, {-27, R.string.error5}, {PrintQueueDef.ERROR_QUEUE_FULL, R.string.error1}};
        for (int[] banner : banners) {
            // The status is reported before the screen is built, so each new screen must show it
            // from creation.
            report(banner[0]);
            PrintQueueActivity screen = open();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.view_error_message).getVisibility());
            assertEquals(screen.getString(banner[1]), text(screen, R.id.error_message));
        }
        // Status 0 clears the banner on the next screen.
        report(0);
        PrintQueueActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.view_error_message).getVisibility());
        // Back leads home instead of only closing the screen.
        screen.onBackPressed();
        assertHome(screen);
    }

    /** As the job states report a printer status. */
    private static void report(int status) {
        // Posts EVENT_PRINTER_ERROR with the status code as its data.
        BusEvent error = new BusEvent(PrintQueueDef.EVENT_PRINTER_ERROR);
        error.setData(status);
        EventBusHelper.post(error);
    }

    private PrintQueueActivity open() {
        // setup() runs the screen through create, start and resume, so its rows exist on return.
        ActivityController<PrintQueueActivity> screen = Robolectric.buildActivity(PrintQueueActivity.class).setup();
        screens.add(screen);
        rows = screen.get().findViewById(R.id.print_queue);
        return screen.get();
    }

    private static DialogFragment dialog(PrintQueueActivity screen) {
        // Returns null until a dialog tagged dialog has been shown, which is why the test polls
        // for it.
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static String text(Object parent, int id) {
        // Accepts a row view or the screen; any other object fails the cast.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((PrintQueueActivity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void assertHome(PrintQueueActivity screen) {
        // Reads the intent the screen last started through Robolectric's shadow; if nothing was
        // started, next is null and the check throws.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
