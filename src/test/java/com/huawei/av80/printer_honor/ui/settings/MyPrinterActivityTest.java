/*
 * Tests the My printer screen reached from Home's menu, with the printer that Home connects at
 * launch. The test object listens on the event bus and fills lists with values carried by three
 * event codes. Each test can then compare what was sent, installed or warned against fixed
 * sequences after its taps. setUp registers the listener before launching, so events from the
 * start of the run are recorded, and tearDown unregisters it before ending the run.
 */
package com.huawei.av80.printer_honor.ui.settings;

import ability.core.AbilityMessage;
import ability.core.Messages;
import android.widget.Button;
import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.LaterStart;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.queue.PrintJob;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.ui.connection.BleScanActivity;
import com.huawei.av80.printer_honor.ui.home.TransmissionTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * My Printer, reached from Home's menu with the stand-in printer connected by Home itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaterStart.Granted.class)
public class MyPrinterActivityTest {

    private final AppStart.Run run = new AppStart.Run(false);
    private final List<Integer> sent = new ArrayList<>();
    private final List<Integer> installed = new ArrayList<>();
    private final List<Integer> jobStates = new ArrayList<>();
    private final List<Integer> warned = new ArrayList<>();
    /**
     * When set, the first recorded send step triggers a printer report, so a warning arrives in
     * the middle of the transfer.
     */
    private boolean warnWhileSending;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) throws Exception {
        // Only progress with status 1 counts; its reason is the value later compared with 25, 50,
        // 75 and 100.
        if (event.getCode() == 12544 && ((Messages.TaskProgress) event.getData()).getStatus() == 1) {
            sent.add(((Messages.TaskProgress) event.getData()).getReason());
            // Fires once, on the first recorded step only.
            if (warnWhileSending && sent.size() == 1) {
                // the printer stops charging, overheated, while the firmware comes in
                AppStart.Phone.printer.tell(12677, 0);
            }
        } else if (event.getCode() == 12677) {
            // Records the result carried by a code 12677 report.
            warned.add(((AbilityMessage.AbilityRequest) event.getData()).getResult());
        } else if (event.getCode() == 12562) {
            installed.add(((AbilityMessage.AbilityRequest) event.getData()).getResult());
            // Samples the first queued job's state at every install step, so the test can see
            // which state the waiting job is in during each step.
            jobStates.add(PrintQueueHandler.getInstance().getPrintJob(0).getState());
        }
    }

    @Before
    public void setUp() {
        EventBusHelper.register(this);
        // Each test starts on My printer.
        run.launch().tap("btn_more").tap("my_printer");
    }

    @After
    public void tearDown() {
        EventBusHelper.unregister(this);
        LaterStart.finish(run);
    }

    @Test
    public void rowsShowThePrinterUnpairForgetsItAndTheButtonThenConnects() {
        // run.screen() gives a text dump in which each row appears as id: value lines.
        String rows = run.screen();
        assertTrue(rows.contains("status_value: Printer-BBCC\n"));
        assertTrue(rows.contains("status_value: 25 °C\n"));
        assertTrue(rows.contains("status_value: 00.7C00\n"));
        assertTrue(rows.contains("status_update:"));

        // The button first asks, naming the printer in M003_00; confirming removes the printer
        // from the paired devices and clears the stored name.
        run.tap("my_printer_button");
        assertTrue(run.screen().contains(run.app.getString(R.string.M003_00, "Printer-BBCC")));
        run.tap("dialog_common_positive");
        assertFalse(ConnectionSettings.getInstance().getPairedDevices().contains(AppStart.PRINTER));
        assertEquals("", DeviceInfoStore.getInstance().getDeviceName());
        // The same button then reads M01003_13 and leads to BleScanActivity.
        assertEquals(run.app.getString(R.string.M01003_13), ((Button) run.top().findViewById(R.id.my_printer_button)).getText());

        run.tap("my_printer_button");
        assertTrue(run.top() instanceof BleScanActivity);
    }

    @Test
    public void upgradeSendsTheFirmwareInstallsItAndTheQueueWaitsTillAfter() throws Exception {
        // A queued job lets the test see that printing waits for the upgrade.
        PrintQueueHandler.getInstance().addPrintItem(job());
        // Tapping status_title#5 offers the upgrade with M010_00.
        run.tap("status_title#5");
        assertTrue(run.screen().contains(run.app.getString(R.string.M010_00)));

        run.tap("dialog_common_positive");
        assertTrue(run.screen().contains(run.app.getString(R.string.M004_00)));
        // Sent and installed steps both advance in quarters, and at each install step the queued
        // job is in state 9 with nothing printed.
        assertEquals(Arrays.asList(25, 50, 75, 100), sent);
        assertEquals(Arrays.asList(25, 50, 75, 100), installed);
        assertEquals(Arrays.asList(9, 9, 9, 9), jobStates);
        assertEquals(0, AppStart.Phone.printer.getTotalPrinted());

        // Dismissing the final dialog lets the queue resume; the one job must print within the
        // given wait.
        run.tap("dialog_common_positive");
        LaterStart.until(30, () -> AppStart.Phone.printer.getTotalPrinted() == 1);
    }

    @Test
    public void aWarningWhileTheFirmwareIsSentIsPassedOn() {
        // Set before the upgrade is confirmed, so the report fires during sending.
        warnWhileSending = true;
        run.tap("status_title#5");
        run.tap("dialog_common_positive");
        // The warning result 0 reaches the bus exactly once.
        assertEquals(Arrays.asList(0), warned);
    }

    @Test
    public void anEmptyFileEndsTheTransferWithoutAThrow() throws Exception {
        File empty = new File(run.app.getCacheDir(), "empty.bin");
        assertTrue(empty.createNewFile());
        // Runs AsyncTask work on the calling thread, so execute returns only after the task has
        // finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TransmissionTask task = new TransmissionTask(run.app);
        task.execute(empty.getPath());
        // An empty file ends with the task cancelled, and no exception reaches the test.
        assertTrue(task.isCancelled());
    }

    @Test
    public void anUpgradeIsOfferedWhileEitherVersionIsOlder() {
        // Newer firmware with older hardware still brings the upgrade offer; the negative button
        // dismisses it.
        DeviceInfoStore.getInstance().setFirmwareVersion("00.7D00");
        DeviceInfoStore.getInstance().setHardware("00.74FF");
        run.tap("status_title#5");
        assertTrue(run.screen().contains(run.app.getString(R.string.M010_00)));
        run.tap("dialog_common_negative");

        DeviceInfoStore.getInstance().setHardware("00.7500");
        // With hardware 00.7500 and the firmware written in lower case, no offer is shown and
        // toast T002 appears instead.
        DeviceInfoStore.getInstance().setFirmwareVersion("00.7d00");
        run.tap("status_title#5");
        assertFalse(run.screen().contains(run.app.getString(R.string.M010_00)));
        assertEquals(run.app.getString(R.string.T002), ShadowToast.getTextOfLatestToast());
    }

    private PrintJob job() throws Exception {
        // Writes 30000 bytes so the job points at a real, non-empty file in the external cache.
        File image = new File(run.app.getExternalCacheDir(), "queued.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[30000]);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image.getPath());
        // A single-image gallery job of one copy.
        return new PrintJob(paths, PrintQueueDef.PRINT_QUEUE_TYPE_GALLERY, 1);
    }
}
