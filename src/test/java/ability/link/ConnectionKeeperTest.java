package ability.link;

import ability.MessageWrapper;
import ability.core.AbilityMessage;
import ability.core.MessageType;
import ability.core.Messages;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives ConnectionKeeper as AbilityInterface builds it (application context, EventListener,
 * start), with link commands passed on as the link state machines pass them and printer commands
 * shaped as StateBase.toRequestMessage shapes them; the stand-in printer is at the other end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionKeeperTest {

    private static final String PRINTER = "00:11:22:AA:BB:CC";

    /**
     * Every event the keeper reports through its EventListener, in arrival order; next() drops
     * events it is not looking for, so a skipped event is gone for later calls.
     */
    private final BlockingQueue<AbilityMessage.AbilityRequest> events = new LinkedBlockingQueue<>();
    private PrinterStandIn printer;
    private ConnectionKeeper keeper;

    @Before
    public void setUp() {
        // The adapter is enabled and the printer switched on before the keeper is built, so the
        // keeper starts against a working link.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        printer = new PrinterStandIn(PRINTER);
        printer.switchOn();
        keeper = new ConnectionKeeper(RuntimeEnvironment.getApplication(), events::add);
        // start() runs before any test sends to the keeper.
        keeper.start();
    }

    @Test
    public void scanFindsPrinterConnectsAnswersAndReportsItsDisconnect() throws Exception {
        link(new MessageType.InitBtc());
        assertEquals(0, next(320).getResult());
        link(new MessageType.StartScanBtc());
        MessageType.ScanListUpdate found = (MessageType.ScanListUpdate) next(323);
        assertEquals(PRINTER, found.getDevice().address);
        assertTrue(found.getDevice().name.startsWith("Printer-"));
        link(new MessageType.StopScanBtc());
        next(324);
        link(new MessageType.ConnectBtc(PRINTER));
        // Result 0 marks a successful connect; the absent-address test expects -1 for the same
        // event id.
        assertEquals(0, next(326).getResult());

        // The device info is given as the response the command carries; the returned request must
        // name the device as the scan reported it.
        Messages.DeviceInfoRequest info = (Messages.DeviceInfoRequest) command(
                new Messages.DeviceInfoResponse("1.0", "10.024.00", "35", "nknown".getBytes()));
        assertEquals(0, info.getResult());
        assertEquals(found.getDevice().name, info.getDeviceName());

        // Switching the printer off must make the keeper report the disconnect unprompted, with no
        // command sent.
        printer.switchOff();
        next(328);
    }

    @Test
    public void imageArrivesWholeAndIsVerified() throws Exception {
        link(new MessageType.InitBtc());
        link(new MessageType.ConnectBtc(PRINTER));
        assertEquals(0, next(326).getResult());
        byte[] image = new byte[10000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(image);

        // The packet carries length, MD5 and data; after it the keeper hands out the image through
        // repeated follow-ups until a chunk reports done, and one more follow-up code closes the
        // transfer.
        assertEquals(0, command(new Messages.PrintPacket(image.length, 1, 0, 0, md5, image)).getResult());
        AbilityMessage.DataResult chunk;
        int chunks = 0;
        do {
            chunk = (AbilityMessage.DataResult) follow(274689);
            assertEquals(0, chunk.getResult());
            chunks++;
        } while (!chunk.isDone());
        assertEquals(0, follow(274690).getResult());

        assertEquals(3, chunks);
        assertEquals(0, ((Messages.VerifyRequest) next(4512)).getResult());
        // The printer must hold exactly the bytes sent, the same bytes the MD5 was taken over.
        assertArrayEquals(image, printer.getHeld());
    }

    @Test
    public void connectToAbsentAddressFails() throws Exception {
        link(new MessageType.InitBtc());
        link(new MessageType.ConnectBtc("00:11:22:33:44:55"));
        assertEquals(-1, next(326).getResult());
    }

    /**
     * No callback is attached: a link command's outcome arrives only as an event in events.
     */
    private void link(AbilityMessage.AbilityResponse command) {
        MessageWrapper wrapper = new MessageWrapper(command.getId());
        wrapper.setResponse(command);
        keeper.send(wrapper.toMessage());
    }

    private AbilityMessage.AbilityRequest command(AbilityMessage.AbilityResponse command) throws InterruptedException {
        MessageWrapper wrapper = new MessageWrapper(command.getId());
        wrapper.setResponse(command);
        // Message.obtain copies the wrapped message, so what can be set to the printer command
        // code while the wrapper's data stays as built.
        Message msg = Message.obtain(wrapper.toMessage());
        msg.what = command.getCommandCode();
        return await(msg);
    }

    /**
     * A bare message of that code with no data asks for the next step of a transfer already under
     * way.
     */
    private AbilityMessage.AbilityRequest follow(int code) throws InterruptedException {
        Message msg = new Message();
        msg.what = code;
        return await(msg);
    }

    private AbilityMessage.AbilityRequest await(Message msg) throws InterruptedException {
        BlockingQueue<AbilityMessage.AbilityRequest> reply = new LinkedBlockingQueue<>();
        msg.obj = (ConnectionKeeper.ResultCallback) reply::add;
        keeper.send(msg);
        // With no answer in five seconds request is null, and the next line throws instead of the
        // test waiting longer.
        AbilityMessage.AbilityRequest request = reply.poll(5, TimeUnit.SECONDS);
        // The answer must name the same command code as the message sent.
        assertEquals(msg.what, request.getCommand());
        return request;
    }

    private AbilityMessage.AbilityRequest next(int id) throws InterruptedException {
        while (true) {
            AbilityMessage.AbilityRequest event = events.poll(5, TimeUnit.SECONDS);
            // Events of other ids are skipped; five seconds of silence end the loop with -1
            // compared to id, failing the test.
            if (event == null || event.getId() == id) {
                assertEquals(id, event == null ? -1 : event.getId());
                return event;
            }
        }
    }
}
