/*
 * Supplies the Bluetooth Classic tables to LinkStateMachine, where a scan can run alone (10) or
 * beside a live connection (3). Commands 64 to 70 choose the state a request starts, and events
 * 320 to 335 settle it.
 */
package ability.state;

import ability.core.AbilityMessage;
import ability.core.MessageType;
import android.os.Looper;

/**
 * The Bluetooth Classic link to the printer: 9 closed, 8 opening, 7 ready, 10 scanning, 4 stopping
 * the scan or connecting, 2 connected, 3 connected and scanning, 5 closing.
 */
public class BtcStateMachine extends LinkStateMachine {

    private static BtcStateMachine instance = null;

    private BtcStateMachine(Looper looper) {
        super(looper);
    }

    public static BtcStateMachine getInstance(Looper looper) {
        if (instance == null) {
            instance = new BtcStateMachine(looper);
        }
        return instance;
    }

    @Override
    protected int stateAfterCommand(int command) {
        switch (command) {
            case 64: // init
                return state == 9 ? 8 : -1;
            case 65: // deinit
                return state != 9 ? 5 : -1;
            case 66: // start scan
                // From state 2 a scan leads to 3, which isConnected still counts as connected.
                return state == 7 ? 10 : state == 2 ? 3 : -1;
            case 68: // stop scan
                // Stopping a scan beside a connection keeps 3 until event 324 arrives and restores
                // 2.
                return state == 10 ? 4 : state == 3 ? 3 : -1;
            case 70: // connect
                return state == 7 ? 4 : -1;
            default:
                return -1;
        }
    }

    @Override
    protected int stateAfterEvent(AbilityMessage.AbilityRequest event) {
        switch (event.getId()) {
            case 320: // init done
                return event.getResult() == 0 ? 7 : 9;
            case 321: // deinit done
                return 9;
            case 324: // scan stopped
                // Example: 3 returns to 2, 10 or 4 returns to 7, and any other state is left as it
                // is.
                return state == 3 ? 2 : state == 10 || state == 4 ? 7 : state;
            case 326: // connect done
                return event.getResult() == 0 ? 2 : 7;
            case 328: // disconnected
                return state == 5 || state == 9 ? state : 7;
            case 335: // Bluetooth switched
                // The cast requires event 335 to be a MessageType.SwitchChange; a switch state of
                // 0 closes the link from any state, any other value changes nothing.
                return ((MessageType.SwitchChange) event).getState() == 0 ? 9 : state;
            default:
                return state;
        }
    }
}
