/*
 * Supplies the advertising side's transition tables to LinkStateMachine: commands 32, 33, 41 and
 * 42 pick the state a request starts, and events 288, 289, 297 and 298 settle it. Example round
 * trip: closed 9, command 32 gives 8, a 288 with result 0 gives 7, command 41 gives 4, a 297 with
 * result 0 gives 10, command 42 gives 4, and 298 returns to 7.
 */
package ability.state;

import ability.core.AbilityMessage;
import android.os.Looper;

/**
 * The BLE side, which advertises this phone to the printer: 9 closed, 8 opening, 7 ready,
 * 4 starting or stopping the advertising, 10 advertising, 5 closing.
 */
public class BleStateMachine extends LinkStateMachine {

    private static BleStateMachine instance = null;

    private BleStateMachine(Looper looper) {
        super(looper);
    }

    /**
     * Not synchronized: the first caller's looper is kept and loopers passed later are ignored.
     */
    public static BleStateMachine getInstance(Looper looper) {
        if (instance == null) {
            instance = new BleStateMachine(looper);
        }
        return instance;
    }

    @Override
    protected int stateAfterCommand(int command) {
        switch (command) {
            case 32: // init; when ready or advertising it is only done again
                // Refused in every other state, such as 8, 4 or 5.
                return state == 9 || state == 7 || state == 10 ? 8 : -1;
            case 33: // deinit
                return state != 9 ? 5 : -1;
            case 41: // start advertising
                return state == 7 ? 4 : -1;
            case 42: // stop advertising
                return state == 10 ? 4 : -1;
            default:
                return -1;
        }
    }

    @Override
    protected int stateAfterEvent(AbilityMessage.AbilityRequest event) {
        switch (event.getId()) {
            case 288: // init done
                return event.getResult() == 0 ? 7 : 9;
            case 289: // deinit done
                return 9;
            case 297: // advertising started
                return event.getResult() == 0 ? 10 : 7;
            case 298: // advertising stopped
                // A stop report that arrives while closing or closed keeps that state, so it does
                // not undo a deinit in progress.
                return state == 5 || state == 9 ? state : 7;
            default:
                return state;
        }
    }
}
