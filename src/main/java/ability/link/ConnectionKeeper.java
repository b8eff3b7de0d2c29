/*
 * Bridges the app's commands to the phone's Bluetooth adapter and to one printer over RFCOMM. send
 * copies a Message's id, obj and carried command, then posts execute to the keeper's
 * HandlerThread. execute either runs a link command on the adapter or hands a printer command to
 * request. request frames and writes the command and parks its ResultCallback in pending under the
 * command code. A separate reader thread decodes incoming frames and posts them back, so receive,
 * the receivers, the keep-alive and all pending and transfer state run on the one keeper thread.
 */
package ability.link;

import ability.MessageWrapper;
import ability.bt.model.btc.entity.BtcDevice;
import ability.core.AbilityMessage;
import ability.core.MessageType;
import ability.core.Messages;
import ability.link.channel.ChannelConfig;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The printer link. send takes a
 * Message: what is a link command of MessageType (obj the command), or a printer command code
 * (obj the ResultCallback for the reply, the command itself in the data, see MessageWrapper).
 * Link commands run on the phone's Bluetooth adapter and are answered with the MessageType events.
 * Printer commands, replies and events cross an RFCOMM socket as frames:
 *   int id, int command, int count, then count fields, each a tag byte and its value:
 *   'I' int, 'Z' boolean, 'S' UTF string, 'B' int length and the bytes, 'N' null.
 * A command goes out with its code as id and command 0. The printer answers it with a frame whose
 * command is that code, and tells its events with command 0; the fields are the constructor
 * arguments of the Messages class of the id, in order. Id 0 with no fields is the keep-alive.
 * Image (274688) and firmware (274752) transfers keep the data of their start command and send
 * one chunk per 274689 / 274753, each answered with a DataResult. Everything runs on the keeper's
 * own thread, one thing at a time.
 */
public class ConnectionKeeper {

    /**
     * Called on the keeper's thread with one of three things: the reply to one printer command, a
     * DataResult for chunk commands, or a result of -1 when no link was open. It is not called for
     * a command whose link closed before the reply arrived.
     */
    public interface ResultCallback {
        void onResult(AbilityMessage.AbilityRequest request);
    }

    /**
     * Service UUID that createRfcommSocketToServiceRecord looks up on the printer when connecting.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Largest chunk per transfer command; the last chunk takes whatever remains.
     */
    private static final int CHUNK_SIZE = 4096;
    /**
     * Interval between keep-alive frames, and also the delay before the first one after start.
     */
    private static final long KEEP_ALIVE_MS = 3000;

    private final Context context;
    private final EventListener listener;
    private Handler handler = null;
    private BluetoothAdapter adapter = null;

    /**
     * volatile because setSkipKeepAlive may be called from any thread, while keepAlive reads the
     * flag on the keeper's thread.
     */
    private volatile boolean skipKeepAlive = false;
    /**
     * True between a successful startDiscovery and stopScan. Once it is false, discoveryReceiver
     * ignores broadcasts and stops restarting discovery.
     */
    private boolean scanning = false;
    /**
     * Tracks whether discoveryReceiver is registered. 64 registers it only once, and 65
     * unregisters it only when it was registered; unregistering a receiver that is not registered
     * throws.
     */
    private boolean btcInitialized = false;
    /**
     * The live advertising set's callback, which stopAdvertising also uses as the handle to stop
     * it; null when not advertising.
     */
    private AdvertiseCallback advertiseCallback = null;

    /**
     * socket is non-null only while a printer link is up; request, keepAlive and closeLink all
     * test it. out is the socket's framed output.
     */
    private BluetoothSocket socket = null;
    private DataOutputStream out = null;
    /**
     * Awaited replies keyed by command code, so each code awaits one reply at a time. A second
     * command with the same code replaces the earlier callback.
     */
    private final Map<Integer, ResultCallback> pending = new HashMap<>();

    /**
     * The whole image or firmware of the current transfer, the offset of the next chunk, and the
     * length of the chunk last sent. An accepted chunk reply advances the offset by that length.
     */
    private byte[] transferData = null;
    private int transferOffset = 0;
    private int chunkLength = 0;

    public ConnectionKeeper(Context context, EventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Must run once before send, because send posts to the handler created here. The receiver is
     * given this handler, so switch broadcasts also arrive on the keeper's thread. keepAlive then
     * reschedules itself every 3 s from here on.
     */
    public void start() {
        HandlerThread thread = new HandlerThread("ConnectionKeeper");
        thread.start();
        handler = new Handler(thread.getLooper());
        adapter = BluetoothAdapter.getDefaultAdapter();
        context.registerReceiver(switchReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
        handler.postDelayed(keepAlive, KEEP_ALIVE_MS);
    }

    public void setSkipKeepAlive(boolean skip) {
        skipKeepAlive = skip;
    }

    /**
     * what, obj and the carried command are read now, on the caller's thread, so the posted task
     * holds its own references instead of the Message. Commands run strictly in the order they are
     * sent.
     */
    public void send(Message msg) {
        final int what = msg.what;
        final Object obj = msg.obj;
        final AbilityMessage.AbilityResponse command = new MessageWrapper(msg).getResponse();
        handler.post(() -> execute(what, obj, command));
    }

    private void execute(int what, Object obj, AbilityMessage.AbilityResponse command) {
        ChannelConfig.log("ConnectionKeeper execute 0x" + Integer.toHexString(what), 2);
        switch (what) {
            case 32:
                // Nothing else is prepared for BLE; the result is 0 only when an adapter exists
                // and is switched on.
                event(288, adapter != null && adapter.isEnabled() ? 0 : -1);
                break;
            case 33:
                stopAdvertising();
                event(289, 0);
                break;
            case 41:
                // No event is sent here; 297 comes later from the advertise callback or
                // startAdvertising.
                startAdvertising((MessageType.StartBleAdvertising) command);
                break;
            case 42:
                stopAdvertising();
                event(298, 0);
                break;
            case 64:
                // A second registration is skipped.
                if (!btcInitialized) {
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    context.registerReceiver(discoveryReceiver, filter, null, handler);
                    btcInitialized = true;
                }
                event(320, adapter != null && adapter.isEnabled() ? 0 : -1);
                break;
            case 65:
                // stopScan and closeLink run first, so any 328 arrives before 321.
                stopScan();
                closeLink();
                if (btcInitialized) {
                    context.unregisterReceiver(discoveryReceiver);
                    btcInitialized = false;
                }
                event(321, 0);
                break;
            case 66:
                // The scan counts as running only when discovery really started. A false here
                // sends 322 with -1, and discoveryReceiver will not restart anything.
                scanning = adapter.startDiscovery();
                event(322, scanning ? 0 : -1);
                break;
            case 68:
                stopScan();
                event(324, 0);
                break;
            case 70:
                // connect sends 330 and 326 itself.
                connect(((MessageType.ConnectBtc) command).getAddress());
                break;
            default:
                // Any other what is a printer command, and obj is taken as its ResultCallback.
                request(what, (ResultCallback) obj, command);
                break;
        }
    }

    /**
     * Builds a bare request with only id and result, for the link's plain answers.
     */
    private void event(int id, int result) {
        AbilityMessage.AbilityRequest request = new AbilityMessage.AbilityRequest();
        request.setId(id);
        request.setResult(result);
        listener.onEvent(request);
    }

    /**
     * The manufacturer data carries the command's data (the serial suffix), by which the printer
     * knows this phone.
     */
    private void startAdvertising(MessageType.StartBleAdvertising command) {
        // Any earlier advertising set is stopped first, so at most one callback is live.
        stopAdvertising();
        BluetoothLeAdvertiser advertiser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapter != null ? adapter.getBluetoothLeAdvertiser() : null;
        if (advertiser == null) {
            listener.onEvent(new MessageType.BleAdvertiseStartDone(-1));
            return;
        }
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                // Posted to the handler so the listener hears the result on the keeper's thread,
                // like every other event.
                handler.post(() -> listener.onEvent(new MessageType.BleAdvertiseStartDone(0)));
            }

            @Override
            public void onStartFailure(int errorCode) {
                handler.post(() -> listener.onEvent(new MessageType.BleAdvertiseStartDone(errorCode)));
            }
        };
        advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(command.isConnectable()).build(),
                new AdvertiseData.Builder().addManufacturerData(0xFFFF, command.getData()).build(), advertiseCallback);
    }

    private void stopAdvertising() {
        if (advertiseCallback != null) {
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
            // Cleared so that a repeated stop does nothing.
            advertiseCallback = null;
        }
    }

    private void stopScan() {
        if (scanning) {
            // The flag drops before cancelDiscovery, so the discovery-finished broadcast that
            // follows does not restart the scan.
            scanning = false;
            adapter.cancelDiscovery();
        }
    }

    /**
     * A device that is not bonded is paired first (330); one that cannot be paired or reached
     * ends in 326 with -1.
     */
    private void connect(String address) {
        // Only one printer link exists at a time. An open one is closed, which sends 328, and a
        // running scan stops before pairing and connecting.
        closeLink();
        stopScan();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            listener.onEvent(new MessageType.ConnectDone(-1));
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            if (!device.createBond()) {
                listener.onEvent(new MessageType.ConnectDone(-1));
                return;
            }
            // 330 goes out before the wait, while the bond is still forming.
            event(330, 0);
            // Pairing waits for the user on both ends, for 30 s at most.
            for (int i = 0; i < 300 && device.getBondState() == BluetoothDevice.BOND_BONDING; i++) {
                // The keeper's thread sleeps here, so posted commands, keep-alives and broadcasts
                // queue until bonding leaves the bonding state or the 300 polls run out. An
                // interrupt ends the wait early, and the bond state then decides.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                listener.onEvent(new MessageType.ConnectDone(-1));
                return;
            }
        }
        BluetoothSocket s = null;
        try {
            // Both the socket creation and connect block the keeper's thread until the socket
            // opens or fails.
            s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            s.connect();
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            startReader(new DataInputStream(new BufferedInputStream(s.getInputStream())), s);
            // Only a fully opened socket is kept. On failure socket stays null, and request
            // answers -1.
            socket = s;
            listener.onEvent(new MessageType.ConnectDone(0));
        } catch (IOException e) {
            ChannelConfig.log("connect " + address + " failed: " + e.getMessage(), 0);
            // The half-opened socket is closed, and no 328 is sent because socket was never set.
            close(s);
            listener.onEvent(new MessageType.ConnectDone(-1));
        }
    }

    /**
     * Reads frames in a loop on a thread of its own, because the reads block. Each frame is
     * posted, so receive handles frames on the keeper's thread in arrival order. Any read error
     * ends the loop, including the one that closeLink causes by closing the streams.
     */
    private void startReader(final DataInputStream in, final BluetoothSocket s) {
        new Thread("ConnectionKeeper reader") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final int id = in.readInt();
                        final int command = in.readInt();
                        final Object[] fields = readFields(in);
                        handler.post(() -> receive(id, command, fields));
                    }
                } catch (IOException e) {
                    handler.post(() -> {
                        // Only the current link is closed. After closeLink or a newer connect,
                        // socket no longer equals s, so the old reader just stops and 328 is not
                        // sent twice.
                        if (socket == s) {
                            ChannelConfig.log("printer link lost: " + e.getMessage(), 1);
                            closeLink();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Ends the printer link, if there is one, and tells 328. Replies still awaited are dropped.
     */
    private void closeLink() {
        // Does nothing when there is no link, so 328 is sent once per link.
        if (socket != null) {
            try {
                out.close();
                socket.getInputStream().close();
            } catch (IOException e) {
                ChannelConfig.log("close streams: " + e.getMessage(), 1);
            }
            close(socket);
            socket = null;
            out = null;
            // With transferData null, a later chunk command gets a DataResult with result -1.
            pending.clear();
            transferData = null;
            event(328, 0);
        }
    }

    /**
     * A null socket is ignored, and closing errors are only logged.
     */
    private void close(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                ChannelConfig.log("close socket: " + e.getMessage(), 1);
            }
        }
    }

    /**
     * Without a link, the callback gets -1 at once: chunk commands get a DataResult that is not
     * done, and other commands get a reply whose id and command are what. With a link, a transfer
     * start keeps its input and resets the offset. A chunk command sends the offset and the next
     * bytes, and other commands send their fields. In every case the callback then waits in
     * pending.
     */
    private void request(int what, ResultCallback callback, AbilityMessage.AbilityResponse command) {
        if (socket == null) {
            ChannelConfig.log("no printer link for 0x" + Integer.toHexString(what), 0);
            if (callback != null) {
                callback.onResult(what == 274689 || what == 274753 ? new AbilityMessage.DataResult(what, -1, false) : reply(what, -1));
            }
            return;
        }
        Object[] fields;
        switch (what) {
            case 274688: {
                Messages.PrintPacket packet = (Messages.PrintPacket) command;
                transferData = packet.getInput();
                transferOffset = 0;
                fields = new Object[] {packet.getTotalSize(), packet.getSequence(), packet.getCount(), packet.getStatus(), packet.getPayload()};
                break;
            }
            case 274752: {
                Messages.FwTransferResponse data = (Messages.FwTransferResponse) command;
                transferData = data.getInput();
                transferOffset = 0;
                fields = new Object[] {data.getTotalSize(), data.getVersion(), data.getData()};
                break;
            }
            case 274689:
            case 274753:
                if (transferData == null) {
                    callback.onResult(new AbilityMessage.DataResult(what, -1, false));
                    return;
                }
                // Example: a 10000-byte image goes as 4096 bytes at offset 0, then 4096 at 4096,
                // then 1808 at 8192. chunkLength keeps the size just sent so the reply can advance
                // the offset.
                chunkLength = Math.min(CHUNK_SIZE, transferData.length - transferOffset);
                fields = new Object[] {transferOffset, Arrays.copyOfRange(transferData, transferOffset, transferOffset + chunkLength)};
                break;
            case 274691: {
                Messages.PrintImageResponse print = (Messages.PrintImageResponse) command;
                fields = new Object[] {print.getCount(), print.getInterval()};
                break;
            }
            case 275200:
                fields = new Object[] {((Messages.PrinterStatusResponse) command).isEnabled()};
                break;
            case 276224: {
                Messages.DeviceInfoResponse info = (Messages.DeviceInfoResponse) command;
                fields = new Object[] {info.getName(), info.getAddress(), info.getSerial(), info.getKey()};
                break;
            }
            default:
                fields = new Object[0];
                break;
        }
        // The callback is parked before writing. If the write fails, closeLink clears it along
        // with the rest, and the app learns of the loss from 328.
        pending.put(what, callback);
        try {
            write(what, 0, fields);
        } catch (IOException e) {
            ChannelConfig.log("write 0x" + Integer.toHexString(what) + " failed: " + e.getMessage(), 0);
            closeLink();
        }
    }

    /**
     * Command 0 marks an event, which goes to the listener; id 0 with command 0 is the keep-alive
     * and is dropped. Any other command is a reply, matched to its callback by code and removed so
     * it is answered only once.
     */
    private void receive(int id, int command, Object[] fields) {
        if (command == 0) {
            if (id != 0) {
                listener.onEvent(toRequest(id, fields));
            }
            return;
        }
        ResultCallback callback = pending.remove(command);
        if (callback == null) {
            // a late reply, e.g. a chunk answered after the link closed and forgot its transfer
            ChannelConfig.log("reply 0x" + Integer.toHexString(id) + " to 0x" + Integer.toHexString(command) + " has no callback", 1);
            return;
        }
        AbilityMessage.AbilityRequest request;
        if (command == 274689 || command == 274753) {
            // A chunk reply's first field is its result. Only 0 advances the offset, so after a
            // failure the next chunk command resends the same bytes. Example: with 10000 bytes,
            // offset 8192 and chunkLength 1808, a 0 makes the offset 10000 and done true.
            int result = (Integer) fields[0];
            if (result == 0) {
                transferOffset += chunkLength;
            }
            request = new AbilityMessage.DataResult(command, result, transferOffset >= transferData.length);
        } else {
            request = toRequest(id, fields);
            // setCommand marks the request as the answer to that code; events from toRequest keep
            // command 0.
            request.setCommand(command);
        }
        callback.onResult(request);
    }

    /**
     * Builds the reply given when no link is open: id and command are both the code, with the
     * given result.
     */
    private AbilityMessage.AbilityRequest reply(int command, int result) {
        AbilityMessage.AbilityRequest request = new AbilityMessage.AbilityRequest();
        request.setId(command);
        request.setCommand(command);
        request.setResult(result);
        return request;
    }

    /**
     * The Messages class of an incoming id, built from the frame's fields; ids without one of their
     * own come as a plain request whose result is the first field.
     */
    private static AbilityMessage.AbilityRequest toRequest(int id, Object[] f) {
        // Fields are cast in the order the printer writes them, so their count and tags must match
        // the Messages constructor. Example: 12545 takes an int, an int and a boolean. For an
        // unknown id, the result is the first field only if that field is an int, otherwise 0.
        switch (id) {
            case 4512:
            case 4513:
                return new Messages.VerifyRequest(id, (Integer) f[0], (Integer) f[1]);
            case 12288:
                return new Messages.ErrorEvent((Integer) f[0]);
            case 12290:
                return new Messages.CancelRequest((Integer) f[0]);
            case 12291:
                return new Messages.PrintImageRequest((Integer) f[0], (Integer) f[1]);
            case 12304:
                return new Messages.FwTransferRequest((Integer) f[0]);
            case 12305:
                return new Messages.NakRequest((Integer) f[0]);
            case 12306:
                return new Messages.AckRequest((Integer) f[0]);
            case 12544:
                return new Messages.TaskProgress((Integer) f[0], (Integer) f[1]);
            case 12545:
                return new Messages.PrintImageDone((Integer) f[0], (Integer) f[1], (Boolean) f[2]);
            case 12547:
                return new Messages.CancelImageSendingDone((Integer) f[0]);
            case 12561:
                return new Messages.CancelFwSendingDone((Integer) f[0]);
            case 12562:
                return new Messages.UpgradeFwProgress((Integer) f[0]);
            case 12563:
                return new Messages.UpgradeFwDone((Integer) f[0]);
            case 12672:
                return new Messages.BatteryStatusChange((Integer) f[0], (Boolean) f[1]);
            case 12773:
                return new Messages.TotalPrintedChange((Integer) f[0]);
            case 12800:
                return new Messages.DeviceInfoRequest((Integer) f[0], (String) f[1], (String) f[2], (String) f[3],
                        (String) f[4], (String) f[5], (String) f[6], (byte[]) f[7], (Boolean) f[8]);
            case 12801:
                return new Messages.PrinterStatusRequest((Integer) f[0], (Integer) f[1], (Integer) f[2]);
            case 12803:
                return new Messages.TemperatureRequest((Integer) f[0], (Integer) f[1]);
            case 12805:
                return new Messages.TotalPrintedRequest((Integer) f[0], (Integer) f[1]);
            default: {
                AbilityMessage.AbilityRequest request = new AbilityMessage.AbilityRequest();
                request.setId(id);
                if (f.length > 0 && f[0] instanceof Integer) {
                    request.setResult((Integer) f[0]);
                }
                return request;
            }
        }
    }

    /**
     * Writes id, command and field count as big-endian ints, then a tag and a value for each
     * field. Strings go through writeUTF, so each one is at most 65535 encoded bytes. flush pushes
     * the frame through the buffer at once. The keep-alive write(0, 0) is 12 bytes.
     */
    private void write(int id, int command, Object... fields) throws IOException {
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
                byte[] bytes = (byte[]) field;
                out.writeByte('B');
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }
        out.flush();
    }

    /**
     * Mirrors write: first the count, then one tagged value per field. 'N' and any unrecognized
     * tag give null and read no value bytes.
     */
    private static Object[] readFields(DataInputStream in) throws IOException {
        Object[] fields = new Object[in.readInt()];
        for (int n = 0; n < fields.length; n++) {
            switch (in.readByte()) {
                case 'I':
                    fields[n] = in.readInt();
                    break;
                case 'Z':
                    fields[n] = in.readBoolean();
                    break;
                case 'S':
                    fields[n] = in.readUTF();
                    break;
                case 'B': {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    fields[n] = bytes;
                    break;
                }
                default:
                    fields[n] = null;
                    break;
            }
        }
        return fields;
    }

    /**
     * Sends an empty id-0 frame every 3 s while a link is up and not skipped; a failed write is
     * treated as a lost link. It reschedules itself even without a link, so it never needs
     * restarting.
     */
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            if (socket != null && !skipKeepAlive) {
                try {
                    write(0, 0);
                } catch (IOException e) {
                    ChannelConfig.log("keep alive failed: " + e.getMessage(), 1);
                    closeLink();
                }
            }
            handler.postDelayed(this, KEEP_ALIVE_MS);
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts that arrive after stopScan, or before any scan started, are ignored.
            if (!scanning) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Each found device goes to the listener as 323 with only its name and address.
                listener.onEvent(new MessageType.ScanListUpdate(new BtcDevice(device.getName(), device.getAddress())));
            } else {
                // A discovery round has ended; the scan goes on until StopScanBtc.
                adapter.startDiscovery();
            }
        }
    };

    private final BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A missing extra counts as off and gives 0. STATE_OFF is subtracted so the reported
            // state starts at 0.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            listener.onEvent(new MessageType.SwitchChange(state - BluetoothAdapter.STATE_OFF));
        }
    };
}
