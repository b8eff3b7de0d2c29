/*
 * Drives PrintQueueHandler, created under MyApplication, against a PrinterStandIn reached over
 * Robolectric's Bluetooth. Each test starts in setUp with freshPrinterLayer, which resets the
 * singletons and restarts the application. Each ends in tearDown by emptying the queue,
 * unregistering from the bus and switching the printer off, since the layer and the bus outlive a
 * test. onEvent records every bus code, the queue size on code 12288, progress values and each
 * change of the watched job's state. The static helpers are public so other tests can share them.
 */
package com.huawei.av80.printer_honor.queue;

import ability.AbilityInterface;
import ability.core.MessageType;
import ability.core.Messages;
import ability.link.PrinterStandIn;
import ability.state.BleStateMachine;
import ability.state.BtcStateMachine;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import app.event.BusEvent;
import app.event.EventBusHelper;
import app.print.SystemStateMachine;

import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.ui.printqueue.PrintQueueManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The print queue under MyApplication, with the stand-in printer at the far end of the link.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintQueueHandlerTest {

    private static final String PRINTER = "00:11:22:33:44:55";

    /**
     * The process-wide queue, the same instance in every test.
     */
    private final PrintQueueHandler queue = PrintQueueHandler.getInstance();
    /**
     * States of the watched job in order, a run of equal values stored once, ending with -1 once
     * the job has left the queue.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Queue size each time code 12288 arrives.
     */
    private final List<Integer> sizesAtSend = new ArrayList<>();
    private String watched = "";
    /** Switched on by connect, off after each test. */
    public static PrinterStandIn printer;

    /**
     * Runs on the main thread, so entries are added only while until or an idle drains the looper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        codes.add(event.getCode());
        if (event.getCode() == 12288) {
            sizesAtSend.add(queue.getPrintJobCount());
        } else if (event.getCode() == PrintQueueDef.EVENT_SENDING_PROGRESS_UPDATE) {
            progress.add((Integer) event.getData());
        }
        // Sampled on every event, not only on state events, so a change shows up at the next event
        // after it.
        int state = stateOf(watched);
        // The Integer from the list is unboxed against the int state, so this compares values, not
        // references.
        if (states.isEmpty() || states.get(states.size() - 1) != state) {
            states.add(state);
        }
    }

    @Before
    public void setUp() throws Exception {
        freshPrinterLayer();
        EventBusHelper.register(this);
        // The first test overrides these per run; the others keep these values.
        DeviceInfoStore.getInstance().setFirmwareVersion("00.7D00");
        DeviceInfoStore.getInstance().setHardware("00.7500");
    }

    @After
    public void tearDown() throws Exception {
        // The queue is emptied while still registered, then the bus is left, then the link is
        // closed, so no later test sees this test's jobs or socket.
        emptyQueue();
        EventBusHelper.unregister(this);
        switchOff();
    }

    @Test
    public void jobsAreSentVerifiedPrintedPerCopyAndLeaveTheQueueUnderBothStrategies() throws Exception {
        connect();
        // the new strategy sends the next job while one prints, the old one after it left
        String[][] runs = {{"00.7D00", "2"}, {"00.6800", "1"}};
        // Each run pairs a firmware and hardware value with the queue size expected at the second
        // send.
        for (String[] run : runs) {
            DeviceInfoStore.getInstance().setFirmwareVersion(run[0]);
            DeviceInfoStore.getInstance().setHardware(run[0]);
            // Named after the firmware string, so each run's second image has different bytes from
            // the last.
            File second = image(run[0]);
            byte[] bytes = Files.readAllBytes(second.toPath());
            // The PrinterStandIn keeps its count across runs, so prints are compared with the
            // value taken before this run.
            int printed = printer.getTotalPrinted();
            states.clear();
            progress.clear();
            codes.clear();
            sizesAtSend.clear();

            // Two copies of the first job plus one of the second give three prints per run.
            PrintJob first = job(image("first"), 2);
            watched = first.getUuid();
            queue.addPrintItem(first);
            queue.addPrintItem(job(second, 1));
            // The state right after adding, before any event has arrived.
            states.add(stateOf(watched));
            until(() -> queue.getPrintJobCount() == 0);

            // send-done hands over to wait-print on the queue's own thread at once
            states.remove(Integer.valueOf(PrintQueueDef.PRINT_QUEUE_STATE_SEND_DONE));
            // The first job's states in order, ending with -1 once it has left the queue.
            assertEquals(Arrays.asList(0, 1, 3, 5, 6, -1), states);
            // The first send sees both jobs queued, the second sees run[1] jobs, 2 under the first
            // firmware and 1 under the second.
            assertEquals(Arrays.asList(2, Integer.parseInt(run[1])), sizesAtSend);
            assertEquals(100, (int) progress.get(progress.size() - 1));
            // Code 12545 arrives three times, matching the 2 + 1 copies.
            assertEquals(3, codes.stream().filter(code -> code == 12545).count());
            // What the printer holds last must be the second job's bytes.
            assertArrayEquals(bytes, printer.getHeld());
            assertEquals(printed + 3, printer.getTotalPrinted());
        }
    }

    @Test
    public void otaTakesJobsOfflineAndBringsThemBack() throws Exception {
        connect();
        PrintJob job = job(image("ota"), 1);
        queue.addPrintItem(job);
        // as My Printer does around a firmware upgrade
        queue.setOtaFlag(true);
        // With the flag set, startOta moves the queued job offline at once.
        queue.startOta();
        assertEquals(PrintQueueDef.PRINT_QUEUE_STATE_OFFLINE, job.getState());
        queue.cancelOta();
        // After cancelOta the job returns to waiting to send; clearing the flag then lets it
        // print.
        until(() -> job.getState() == PrintQueueDef.PRINT_QUEUE_STATE_WAIT_SEND);
        queue.setOtaFlag(false);
        until(() -> queue.getPrintJobCount() == 0);
        assertEquals(1, printer.getTotalPrinted());
    }

    @Test
    public void aJobCancelledWhileItsImageIsSentHearsThePrinterConfirmTheCancel() throws Exception {
        connect();
        PrintJob job = job(image("cancelled"), 1);
        queue.addPrintItem(job);
        until(() -> job.getState() == PrintQueueDef.PRINT_QUEUE_STATE_SENDING);
        // Code 34952 with the job's uuid, the same cancel emptyQueue posts.
        BusEvent cancel = new BusEvent(34952);
        cancel.setData(job.getUuid());
        EventBusHelper.post(cancel);
        // Passes only once EVENT_CANCEL_PRINT_JOB_DONE has come back.
        until(() -> codes.contains(PrintQueueDef.EVENT_CANCEL_PRINT_JOB_DONE));
    }

    @Test
    public void aJobWhoseFileIsGoneSendsNothingToThePrinter() throws Exception {
        connect();
        // The file is never created, so the job has no image to read.
        PrintJob job = job(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg"), 1);
        queue.addPrintItem(job);
        until(() -> job.getState() == PrintQueueDef.PRINT_QUEUE_STATE_WAIT_SEND);
        // A further real second of driving the looper gives any send time to start.
        long later = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > later);
        // Code 12288 must never have arrived.
        assertFalse(codes.contains(12288));
    }

    @Test
    public void anErrorReportedAgainAfterTheBluetoothLossIsShownAgain() {
        BusEvent error = new BusEvent(PrintQueueDef.EVENT_PRINTER_ERROR);
        error.setData(-20);
        EventBusHelper.post(error);
        // Code 328 takes the status PrintQueueManager reports back to 0.
        EventBusHelper.post(new BusEvent(328));
        assertEquals(0, PrintQueueManager.getInstance().getPrinterStatus());
        // The same error posted again must be reported again, not dropped as a repeat.
        EventBusHelper.post(error);
        assertEquals(-20, PrintQueueManager.getInstance().getPrinterStatus());
    }

    @Test
    public void queueIsSavedOnEachChangeAndRestoredOnTheNextStart() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);
        queue.addPrintItem(job(image("card"), 2, PrintQueueDef.PRINT_QUEUE_TYPE_CARD));
        queue.addPrintItem(job(image("photo"), 1));
        // Each addPrintItem saves the queue under PrintQueue, so two adds leave an array of two.
        String saved = prefs.getString("PrintQueue", "");
        assertEquals(2, new JSONArray(saved).length());
        emptyQueue();
        // Emptying saves too, leaving an empty array.
        assertEquals(0, new JSONArray(prefs.getString("PrintQueue", "")).length());

        // the next start finds what the last one saved
        prefs.edit().putString("PrintQueue", saved).commit();
        // Running onCreate again restores the saved jobs into the same singleton.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(2, queue.getPrintJobCount());
        assertEquals(PrintQueueDef.PRINT_QUEUE_TYPE_CARD, queue.getPrintJob(0).getType());
        assertEquals(2, queue.getPrintJob(0).getRepeatNum());
        assertTrue(queue.getPrintJob(1).getImageList().get(0).getPath().endsWith("photo.jpg"));
        // A restored job comes back offline.
        assertEquals(PrintQueueDef.PRINT_QUEUE_STATE_OFFLINE, queue.getPrintJob(1).getState());
    }

    @Test
    public void indexClashMovesTheIndexOnByTwoAndIsNoPrinterError() throws Exception {
        PrintJob job = job(image("clash"), 1);
        job.transitionToWaitSendState();
        // Read before the error so the shift of two can be checked; for example 7 must become 9.
        int next = PrintQueueDef.PRINT_INDEX;
        BusEvent clash = new BusEvent(12288);
        // The clash arrives as code 12288 carrying error -31.
        clash.setData(new Messages.ErrorEvent(-31));
        EventBusHelper.post(clash);
        job.exit();
        assertEquals(next + 2, job.getImageList().get(0).getIndex());
        // The clash must not raise a printer error event.
        assertFalse(codes.contains(PrintQueueDef.EVENT_PRINTER_ERROR));
    }

    /**
     * Linear search by uuid; -1 when the job has left the queue, which ends the expected sequence
     * of states.
     */
    private int stateOf(String uuid) {
        for (int i = 0; i < queue.getPrintJobCount(); i++) {
            if (queue.getPrintJob(i).getUuid().equals(uuid)) {
                return queue.getPrintJob(i).getState();
            }
        }
        return -1;
    }

    /**
     * The printer layer is process-wide, but Robolectric gives each test a new Bluetooth adapter
     * and drops the main thread's messages: MyApplication starts a new layer on this test's
     * adapter, the bus's hand-over to the main thread gets its pending message back (what an earlier
     * test left on it is handed over now), and the queue an earlier test left is emptied.
     */
    public static void freshPrinterLayer() {
        // Clearing each static instance field makes the restart below build new machines on this
        // test's adapter.
        for (Class<?> type : new Class<?>[] {AbilityInterface.class, SystemStateMachine.class,
                BleStateMachine.class, BtcStateMachine.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // Enabled before onCreate so the new layer finds Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().onCreate();
        Handler poster = ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster");
        poster.sendMessage(poster.obtainMessage());
        shadowOf(Looper.getMainLooper()).idle();
        // Emptied last, after onCreate may have restored a saved queue.
        emptyQueue();
    }

    /** Deletes every job as the queue screen does. */
    public static void emptyQueue() {
        // Each pass cancels the head job; the loop ends only once the cancels have removed every
        // job.
        while (PrintQueueHandler.getInstance().getPrintJobCount() > 0) {
            BusEvent cancel = new BusEvent(34952);
            cancel.setData(PrintQueueHandler.getInstance().getPrintJob(0).getUuid());
            EventBusHelper.post(cancel);
        }
    }

    /** Switches the stand-in printer on and connects to it as the connection service does. */
    public static void connect() {
        // One PrinterStandIn is kept until switchOff, so calling connect again reuses it.
        if (printer == null) {
            printer = new PrinterStandIn(PRINTER);
            printer.switchOn();
        }
        AbilityInterface.getInstance().sendEvent(new MessageType.InitBtc());
        // Connects only after the link reports state 7.
        until(() -> AbilityInterface.getBtcState() == 7);
        AbilityInterface.getInstance().sendEvent(new MessageType.ConnectBtc(PRINTER));
        until(() -> AbilityInterface.getInstance().isBtcConnected());
    }

    /**
     * Switches the printer off and closes the link, as a test leaves the process-wide layer.
     */
    public static void switchOff() {
        if (printer != null) {
            printer.switchOff();
            // Waits for the link to drop before forgetting the printer.
            hungUp();
            printer = null;
        }
        // The wait runs only when sendEvent accepts DeInitBtc; 9 is the same end state finish
        // waits for.
        if (AbilityInterface.getInstance().sendEvent(new MessageType.DeInitBtc())) {
            until(() -> AbilityInterface.getBtcState() == 9);
        }
    }

    /** After the printer was switched off: the closed socket is not handed to the next link. */
    public static void hungUp() {
        until(() -> !AbilityInterface.getInstance().isBtcConnected());
        // Clears Robolectric's Bluetooth device shadows so the closed socket is not reused.
        ShadowBluetoothDevice.reset();
    }

    public static PrintJob job(File image, int copies) {
        return job(image, copies, PrintQueueDef.PRINT_QUEUE_TYPE_GALLERY);
    }

    public static PrintJob job(File image, int copies, int type) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image.getPath());
        // One image path per job; the last argument is the copies count.
        return new PrintJob(paths, type, copies);
    }

    public static File image(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        // 200000 bytes whose pattern is seeded by the name's hash, so each name gives different
        // content and getHeld can be matched to one job.
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + name.hashCode());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Runs the app's main thread, its clock ahead of the real one, until done. */
    public static void until(BooleanSupplier done) {
        // 30 seconds of real time at most; each turn moves the looper on 50 ms but sleeps only 2
        // ms, so the app's clock runs ahead.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checked once more so a timeout fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
