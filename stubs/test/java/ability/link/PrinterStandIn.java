/*
 * Stand-in for the photo printer, the device at the far end of the Bluetooth link. It is a bonded
 * device named "Printer-" and the end of its address, that the phone's discovery finds, and that
 * takes the app's RFCOMM connection through Robolectric's Bluetooth shadows. It speaks the frames
 * of ConnectionKeeper and answers from what it gets and what it holds: its info, temperature (it
 * warms by 3 degrees a print), the count of what it printed, its status, image and firmware
 * transfers checked against the MD5 sent with them, one print (with progress) per print command,
 * cancel, the firmware install (each one a release on: it runs 00.7C00 and its Bluetooth module
 * 00.7500 at first). It tells its battery once connected, and the events it is given. Switched
 * off, it drops the link and takes no connection. Each answer comes a radio round trip after its
 * command.
 */
package ability.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class PrinterStandIn {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private volatile boolean on = false;

    private DataOutputStream out = null;
    private volatile BluetoothSocket link = null;
    private volatile Thread session = null;
    private int totalPrinted = 0;
    private int printedSinceOn = 0;
    private int firmwareBuild = 0x7C00;

    private int expectedSize = 0;
    private byte[] expectedMd5 = null;
    private ByteArrayOutputStream incoming = null;
    private int lastPercent = -1;
    private byte[] held = null;

    public PrinterStandIn(String address) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Printer-" + address.replace(":", "").substring(8));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getTotalPrinted() {
        return totalPrinted;
    }

    /**
     * The last image or firmware it received whole and checked.
     */
    public byte[] getHeld() {
        return held;
    }

    /**
     * The printer tells an event of its own, e.g. a warning (12689 no paper, -20; 12696 battery too
     * low to print, -27; 12768 cleared) or its battery (12672: level 0..5, charging).
     */
    public synchronized void tell(int id, Object... fields) throws IOException {
        send(id, 0, fields);
    }

    public void switchOn() {
        on = true;
        printedSinceOn = 0;
        // the closed socket it left when switched off is not handed to the next link
        ShadowBluetoothDevice.reset();
        listen();
        Thread radio = new Thread(() -> {
            Object answered = null;
            while (on) {
                // Each discovery round of the phone finds it once. A round is told by who listens
                // for what it finds, so one that is stopped and started at once is not missed, and
                // it looks every 2 ms, so one stopped and started a moment later is not either.
                Object round = adapter.isDiscovering() ? discoveryListener() : null;
                if (round != null && round != answered) {
                    Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                    found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    // Only the device and its name come with this broadcast; Android's own
                    // ACTION_FOUND always carries EXTRA_CLASS as well, so a receiver that reads it
                    // gets null here.
                    found.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
                    RuntimeEnvironment.getApplication().sendBroadcast(found);
                }
                answered = round;
                pause(2);
            }
        }, "printer radio");
        radio.setDaemon(true);
        radio.start();
    }

    private Object discoveryListener() {
        for (ShadowApplication.Wrapper each : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (each.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND)) {
                return each;
            }
        }
        return adapter;
    }

    /**
     * Ends the session too (the phone's side of the link is closed) and waits for it, so the next
     * printer finds the shadows' socket its own.
     */
    public void switchOff() {
        on = false;
        hangUp();
        Thread ending = session;
        try {
            link.getOutputStream().close();
            ending.join(2000);
        } catch (IOException | InterruptedException e) {
            // the session has ended already
        }
    }

    private void listen() {
        final BluetoothSocket socket;
        try {
            // The shadows hand every RFCOMM client the same socket until reset.
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final ShadowBluetoothSocket shadow = shadowOf(socket);
        synchronized (this) {
            out = new DataOutputStream(shadow.getInputStreamFeeder());
        }
        link = socket;
        session = new Thread(() -> {
            DataInputStream in = new DataInputStream(shadow.getOutputStreamSink());
            try {
                while (true) {
                    int id = in.readInt();
                    in.readInt();
                    Object[] fields = readFields(in);
                    if (id != 0) {
                        // each answer takes the radio's round trip, about 40 ms
                        pause(40);
                    }
                    handle(id, fields);
                }
            } catch (IOException e) {
                // the app hung up, or the printer was switched off
            }
            hangUp();
            ShadowBluetoothDevice.reset();
            if (on) {
                listen();
            } else {
                try {
                    device.createRfcommSocketToServiceRecord(SERIAL_PORT).close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "printer session");
        session.setDaemon(true);
        session.start();
    }

    private synchronized void hangUp() {
        try {
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private synchronized void handle(int command, Object[] f) throws IOException {
        switch (command) {
            case 0:
                break;
            case 276224:
                // the phone's serial suffix (f[3]) comes back as the key of this pairing
                send(12800, command, 0, device.getName(), device.getAddress(),
                        "SN" + device.getAddress().replace(":", ""), "PP-1", getFirmware(), "00.7500", f[3], false);
                // its battery: level 4 of 5, not charging
                send(12672, 0, 4, false);
                break;
            case 275200:
                send(12801, command, 0, 0, incoming != null ? 1 : 0);
                break;
            case 275202:
                send(12803, command, 0, 25 + 3 * printedSinceOn);
                break;
            case 275204:
                send(12805, command, 0, totalPrinted);
                break;
            case 274688:
            case 274752: {
                int size = (Integer) f[0];
                byte[] md5 = (byte[]) (command == 274688 ? f[4] : f[2]);
                boolean ok = size > 0 && md5 != null;
                incoming = ok ? new ByteArrayOutputStream() : null;
                expectedSize = size;
                expectedMd5 = md5;
                lastPercent = -1;
                send(command == 274688 ? 12288 : 12304, command, ok ? 0 : -1);
                break;
            }
            case 274689:
            case 274753: {
                byte[] chunk = (byte[]) f[1];
                boolean ok = incoming != null && (Integer) f[0] == incoming.size()
                        && incoming.size() + chunk.length <= expectedSize;
                if (ok) {
                    incoming.write(chunk);
                    // the radio takes its time, about 200 KB/s
                    pause(chunk.length / 200);
                }
                send(command, command, ok ? 0 : -1);
                int percent = ok ? incoming.size() * 100 / expectedSize : lastPercent;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    send(12544, 0, 1, percent);
                }
                break;
            }
            case 274690:
            case 274754: {
                send(command, command, incoming != null ? 0 : -1);
                int detail = incoming == null || incoming.size() != expectedSize ? 1
                        : !Arrays.equals(md5(incoming.toByteArray()), expectedMd5) ? 2 : 0;
                if (detail == 0) {
                    held = incoming.toByteArray();
                }
                incoming = null;
                send(command == 274690 ? 4512 : 4513, 0, detail == 0 ? 0 : -1, detail);
                break;
            }
            case 274691: {
                int index = (Integer) f[0];
                send(12291, command, held != null ? 0 : -1, index);
                if (held != null) {
                    for (int percent = 25; percent <= 100; percent += 25) {
                        send(12544, 0, 2, percent);
                    }
                    totalPrinted++;
                    printedSinceOn++;
                    send(12545, 0, 0, index, false);
                    send(12773, 0, totalPrinted);
                }
                break;
            }
            case 274693:
                incoming = null;
                send(12290, command, 0);
                send(12547, 0, 0);
                break;
            case 274755:
                // installs the firmware it holds
                send(12306, command, held != null ? 0 : -1);
                if (held != null) {
                    held = null;
                    for (int percent = 25; percent <= 100; percent += 25) {
                        send(12562, 0, percent);
                    }
                    firmwareBuild += 0x100;
                    send(12563, 0, 0);
                }
                break;
            case 274756:
                incoming = null;
                send(12305, command, 0);
                send(12561, 0, 0);
                break;
            case 275456:
            case 275457:
                send(command, command, 0);
                break;
            default:
                send(command, command, -1);
                break;
        }
    }

    private String getFirmware() {
        return String.format("00.%04X", firmwareBuild);
    }

    private void send(int id, int command, Object... fields) throws IOException {
        out.writeInt(id);
        out.writeInt(command);
        out.writeInt(fields.length);
        for (Object field : fields) {
            if (field == null) {
                out.writeByte('N');
            } else if (field instanceof Integer) {
                out.writeByte('I');
                out.writeInt((Integer) field);
            } else if (field instanceof Boolean) {
                out.writeByte('Z');
                out.writeBoolean((Boolean) field);
            } else if (field instanceof String) {
                out.writeByte('S');
                out.writeUTF((String) field);
            } else {
                out.writeByte('B');
                out.writeInt(((byte[]) field).length);
                out.write((byte[]) field);
            }
        }
        out.flush();
    }

    private static Object[] readFields(DataInputStream in) throws IOException {
        Object[] fields = new Object[in.readInt()];
        for (int n = 0; n < fields.length; n++) {
            byte tag = in.readByte();
            if (tag == 'I') {
                fields[n] = in.readInt();
            } else if (tag == 'Z') {
                fields[n] = in.readBoolean();
            } else if (tag == 'S') {
                fields[n] = in.readUTF();
            } else if (tag == 'B') {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                fields[n] = bytes;
            }
        }
        return fields;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
