/*
 * Holds the link-level commands the app sends to ConnectionKeeper and the link events it gets
 * back. Each is a small subclass that fixes its id in the constructor. Commands also fix
 * commandCode to that same id. Lifecycle notices leave commandCode at 0, and events carry a result
 * or a payload. The static helpers split an id into its connection bits and its group bits.
 */
package ability.core;

import ability.bt.model.btc.entity.BtcDevice;

/**
 * The link's own messages (category 0). Bits 0xF0 give the connection (32 BLE, 64 BTC), bits
 * 0xF00 the group: 0 commands from the app, 256 the link's events, 3840 the app's lifecycle
 * notices. Commands carry their id as commandCode; ConnectionKeeper.send carries them out and
 * answers with the event of the same low bits plus 256:
 * BLE: 32 init -> 288, 33 deinit -> 289, 41 start advertising -> 297, 42 stop advertising -> 298.
 * BTC: 64 init -> 320, 65 deinit -> 321 (and 328 when a printer was connected), 66 start scan ->
 * 322 and 323 per device found, 68 stop scan -> 324, 70 connect -> 330 while pairing, then 326.
 * 328 also comes when the printer goes away; 335 when the Bluetooth switch changes.
 */
public class MessageType extends AbilityMessage {

    /**
     * Example: 70 is 0x46, so the connection is 0x40, that is 64, BTC, and getEventGroup gives 0.
     * Its answer 326 is 0x146, with the same 64 and group 256.
     */
    public static int getConnectionType(int what) {
        return what & 0xF0;
    }

    public static int getEventGroup(int what) {
        return what & 0xF00;
    }

    /**
     * Answered with 288: 0 when an adapter exists and is switched on, -1 otherwise.
     */
    public static class InitBle extends AbilityMessage.AbilityResponse {
        public InitBle() {
            setId(32);
            this.commandCode = 32;
        }
    }

    public static class DeInitBle extends AbilityMessage.AbilityResponse {
        public DeInitBle() {
            setId(33);
            this.commandCode = 33;
        }
    }

    /**
     * data is advertised as the manufacturer data, so the printer can tell this phone.
     */
    public static class StartBleAdvertising extends AbilityMessage.AbilityResponse {

        private boolean connectable = false;
        private byte[] data = null;

        /**
         * The answer, 297, arrives later from the advertiser: 0 when advertising started, the
         * platform's error code on failure, or -1 at once when no advertiser is available.
         */
        public StartBleAdvertising(boolean connectable, byte[] data) {
            setId(41);
            this.commandCode = 41;
            this.connectable = connectable;
            this.data = data;
        }

        public boolean isConnectable() {
            return connectable;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class StopBleAdvertising extends AbilityMessage.AbilityResponse {
        public StopBleAdvertising() {
            setId(42);
            this.commandCode = 42;
        }
    }

    /**
     * Registers, only once, for the device-found and discovery-finished broadcasts. 320 then
     * reports 0 only when the adapter is on.
     */
    public static class InitBtc extends AbilityMessage.AbilityResponse {
        public InitBtc() {
            setId(64);
            this.commandCode = 64;
        }
    }

    /**
     * Stops any scan, closes any printer link and drops the discovery registration before 321 is
     * sent.
     */
    public static class DeInitBtc extends AbilityMessage.AbilityResponse {
        public DeInitBtc() {
            setId(65);
            this.commandCode = 65;
        }
    }

    /**
     * 322 carries 0 when discovery really started. Discovery is then restarted after every round
     * until StopScanBtc.
     */
    public static class StartScanBtc extends AbilityMessage.AbilityResponse {
        public StartScanBtc() {
            setId(66);
            this.commandCode = 66;
        }
    }

    public static class StopScanBtc extends AbilityMessage.AbilityResponse {
        public StopScanBtc() {
            setId(68);
            this.commandCode = 68;
        }
    }

    /**
     * The address must pass BluetoothAdapter.checkBluetoothAddress, otherwise 326 comes at once
     * with -1. Any link that was open before is closed first.
     */
    public static class ConnectBtc extends AbilityMessage.AbilityResponse {

        private String address = null;

        public ConnectBtc(String address) {
            setId(70);
            this.commandCode = 70;
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * BackgroundIdleNotice is sent when no printer is connected; it shares 3841 with
     * BackgroundNotice, as AbilityInterface knows only 3841 and 3842.
     */
    public static class BackgroundNotice extends AbilityMessage.AbilityResponse {
        /**
         * commandCode stays 0 here, unlike in the commands above.
         */
        public BackgroundNotice() {
            setId(3841);
        }
    }

    public static class BackgroundIdleNotice extends AbilityMessage.AbilityResponse {
        public BackgroundIdleNotice() {
            setId(3841);
        }
    }

    public static class ForegroundNotice extends AbilityMessage.AbilityResponse {
        public ForegroundNotice() {
            setId(3842);
        }
    }

    /**
     * The incoming counterpart of BackgroundNotice, sharing id 3841. Being a request, it carries a
     * result rather than a commandCode.
     */
    public static class EnterBackgroundEvent extends AbilityMessage.AbilityRequest {
        public EnterBackgroundEvent() {
            setId(3841);
        }
    }

    public static class EnterForegroundEvent extends AbilityMessage.AbilityRequest {
        public EnterForegroundEvent() {
            setId(3842);
        }
    }

    public static class BleAdvertiseStartDone extends AbilityMessage.AbilityRequest {
        public BleAdvertiseStartDone(int result) {
            setId(297);
            setResult(result);
        }
    }

    public static class ScanListUpdate extends AbilityMessage.AbilityRequest {

        private BtcDevice device = null;

        /**
         * Sent once for each device-found broadcast while scanning. Because discovery restarts
         * each round, the same device can arrive more than once.
         */
        public ScanListUpdate(BtcDevice device) {
            setId(323);
            this.device = device;
        }

        public BtcDevice getDevice() {
            return device;
        }
    }

    public static class ConnectDone extends AbilityMessage.AbilityRequest {
        /**
         * 0 once the RFCOMM socket is open. -1 on a bad address, on pairing that fails or times
         * out, or on a socket error.
         */
        public ConnectDone(int result) {
            setId(326);
            setResult(result);
        }
    }

    /**
     * state is the adapter state less 10: 0 off, 1 turning on, 2 on, 3 turning off.
     */
    public static class SwitchChange extends AbilityMessage.AbilityRequest {

        private int state = 0;

        /**
         * Built by ConnectionKeeper from the adapter state broadcast. A missing state extra is
         * read as off, which gives 0.
         */
        public SwitchChange(int state) {
            setId(335);
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }
}
