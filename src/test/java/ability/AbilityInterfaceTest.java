/*
 * Drives AbilityInterface end to end against PrinterStandIn. Commands go in through sendEvent, and
 * every message back leaves through the event bus into a queue that next reads in order, skipping
 * codes a step does not wait for. setUp registers the test on the bus before init, so no early
 * event is missed. tearDown shuts the link and switches the printer off. Each test connects first,
 * then checks state numbers and the result codes of the events each command sets off.
 */
package ability;

import ability.core.AbilityMessage;
import ability.core.MessageType;
import ability.core.Messages;
import ability.link.PrinterStandIn;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import app.event.BusEvent;
import app.event.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AbilityInterface set up as MyApplication sets it up (every message to the app goes on the bus
 * as a BusEvent), with the stand-in printer at the far end of the link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbilityInterfaceTest {

    private static final String PRINTER = "00:11:22:DD:EE:FF";

    /**
     * Filled on the thread that posts to the bus and drained by next on the test thread, waiting
     * up to 5 seconds for each event.
     */
    private final BlockingQueue<BusEvent> events = new LinkedBlockingQueue<>();
    /**
     * Records every code received, including those next skips, so a test can assert that a code
     * never arrived.
     */
    private final List<Integer> seen = new CopyOnWriteArrayList<>();
    private PrinterStandIn printer;

    @Subscribe
    public void onEvent(BusEvent event) {
        seen.add(event.getCode());
        events.add(event);
    }

    @Before
    public void setUp() {
        // The Robolectric shadow makes the default adapter report Bluetooth as enabled before the
        // link is set up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        printer = new PrinterStandIn(PRINTER);
        printer.switchOn();
        EventBusHelper.register(this);
        // Each message's id becomes the BusEvent code and the message itself the data, which next
        // casts back to AbilityRequest.
        AbilityInterface.init(RuntimeEnvironment.getApplication(), event -> {
            BusEvent busEvent = new BusEvent(event.getId());
            busEvent.setData(event);
            EventBusHelper.post(busEvent);
        }, true);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for 321 only when DeInitBtc was accepted, because a refused command sets off no
        // event to wait for.
        if (send(new MessageType.DeInitBtc())) {
            next(321);
        }
        EventBusHelper.unregister(this);
        printer.switchOff();
    }

    @Test
    public void imageSentFromIdleIsVerifiedPrintedAndTheMachineReturnsToIdle() throws Exception {
        connect();
        byte[] image = bytes(10000);

        // The packet carries the image's length and its MD5 digest along with the bytes
        // themselves.
        assertTrue(send(new Messages.PrintPacket(image.length, 1, 0, 0, md5(image), image)));
        // The state is read straight after send with no wait, so sendEvent has already changed it
        // before returning.
        assertEquals(3, AbilityInterface.getSystemState());
        assertEquals(0, next(12288).getResult());
        assertEquals(3, progressEnd());
        assertArrayEquals(image, printer.getHeld());

        assertTrue(send(new Messages.PrintImageResponse(1)));
        assertTrue(next(12545) instanceof Messages.PrintImageDone);
        assertEquals(2, AbilityInterface.getSystemState());
        assertEquals(1, ((Messages.TotalPrintedChange) next(12773)).getValue());

        // in idle again: the printer's answer comes after its answer to the machine's own report
        assertTrue(send(new Messages.TotalPrintedResponse()));
        assertEquals(1, ((Messages.TotalPrintedRequest) next(12805)).getValue());
        // seen covers the whole run, including events next skipped, so neither code arrived at any
        // point.
        assertFalse(seen.contains(274690) || seen.contains(275456));
    }

    @Test
    public void commandsPassOrAreRefusedAsTheStateAllows() throws Exception {
        // Refused before connect, while the link is not yet initialised.
        assertFalse(send(new Messages.PrinterStatusResponse()));

        connect();
        // Refused even when connected and idle in state 2.
        assertFalse(send(new Messages.NakResponse()));
        byte[] image = bytes(100);
        assertTrue(send(new Messages.PrintPacket(image.length, 1, 0, 0, md5(image), image)));
        assertEquals(3, progressEnd());
        // A firmware transfer is refused while the print holds state 3.
        assertFalse(send(new Messages.FwTransferResponse(image.length, 0, 8, md5(image), image)));
        // Cancel is accepted in that same state.
        assertTrue(send(new Messages.CancelResponse()));

        // Once the 12547 event has arrived, the machine is back in state 2.
        next(12547);
        assertEquals(2, AbilityInterface.getSystemState());
    }

    @Test
    public void firmwareTransferRunsItsChainAndTheUpgradeReturnsToIdle() throws Exception {
        connect();
        byte[] firmware = bytes(9000);

        assertTrue(send(new Messages.FwTransferResponse(firmware.length, 0, 8, md5(firmware), firmware)));
        // A firmware transfer puts the machine in state 4, where a print puts it in 3.
        assertEquals(4, AbilityInterface.getSystemState());
        assertEquals(0, next(12304).getResult());
        assertEquals(3, progressEnd());
        assertArrayEquals(firmware, printer.getHeld());

        // After the firmware is held, the ack leads to 12563 with result 0 and back to idle.
        assertTrue(send(new Messages.AckResponse()));
        assertEquals(0, next(12563).getResult());
        assertEquals(2, AbilityInterface.getSystemState());
    }

    private void connect() throws InterruptedException {
        assertTrue(send(new MessageType.InitBtc()));
        assertEquals(0, next(320).getResult());
        assertTrue(send(new MessageType.ConnectBtc(PRINTER)));
        assertEquals(0, next(326).getResult());
        // Both the connected flag and state 2 have to hold once 326 arrives.
        assertTrue(AbilityInterface.getInstance().isBtcConnected());
        assertEquals(2, AbilityInterface.getSystemState());
    }

    private boolean send(AbilityMessage.AbilityResponse command) {
        return AbilityInterface.getInstance().sendEvent(command);
    }

    /**
     * The status that ends a transfer's progress reports.
     */
    private int progressEnd() throws InterruptedException {
        // Reads 12544 events until one has a status other than 1. For example, statuses 1, 1, 3
        // return 3 after the third event.
        Messages.TaskProgress progress;
        do {
            progress = (Messages.TaskProgress) next(12544);
        } while (progress.getStatus() == 1);
        return progress.getStatus();
    }

    /**
     * Discards events with other codes. On a timeout event is null, so the assertion compares code
     * with -1 and fails before getData is reached.
     */
    private AbilityMessage.AbilityRequest next(int code) throws InterruptedException {
        while (true) {
            BusEvent event = events.poll(5, TimeUnit.SECONDS);
            if (event == null || event.getCode() == code) {
                assertEquals(code, event == null ? -1 : event.getCode());
                return (AbilityMessage.AbilityRequest) event.getData();
            }
        }
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i * 7 cut to 8 bits: i = 40 gives 280, stored as 24. The varied pattern
            // makes a shifted or dropped byte fail assertArrayEquals.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    private static byte[] md5(byte[] data) throws Exception {
        // Returns the 16-byte MD5 digest.
        return MessageDigest.getInstance("MD5").digest(data);
    }
}
