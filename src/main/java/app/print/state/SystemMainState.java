/*
 * Handles messages in the main state. handleMessage accepts only what the base class marks as
 * ignored. Once a state machine exists, processMessage posts the unwrapped payload of every
 * message to the notifier. Codes 12770, 12771 and 12772 get their own log lines; any other code is
 * still posted, with a warning.
 */
package app.print.state;

import android.os.Message;
import ability.MessageWrapper;
import app.print.SystemStateMachine;

public class SystemMainState extends SystemBaseState {

    public SystemMainState(SystemStateMachine systemStateMachine) {
        super(systemStateMachine);
    }

    @Override
    public void onEnter() {
        log("enter SystemMainState ***********************************************", 2);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any message that is not ignored returns false here.
        return isIgnoredMessage(msg);
    }

    @Override
    public boolean processMessage(Message msg) {
        boolean result = true;

        if (!super.hasStateMachine()) {
            result = false;
        } else {
            log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(msg.what), 2);

            switch (msg.what) {
                case 12770:
                    log("Main State AbilityBTCMsg.Notify EVENT_PAPER_STATUS_CHANGE", 1);
                    systemStateMachine.notifier.post(MessageWrapper.unwrap(msg));
                    break;

                case 12771:
                    log("Main State Notify AbilityBLEMsg.EVENT_POWER_OFF", 1);
                    systemStateMachine.notifier.post(MessageWrapper.unwrap(msg));
                    break;

                case 12772:
                    log("Main State Notify AbilityBLEMsg.EVENT_POWER_OFF_CANCEL", 1);
                    systemStateMachine.notifier.post(MessageWrapper.unwrap(msg));
                    break;

                // The default branch posts too, so with a state machine present this method
                // returns true for any code.
                default:
                    log("[WANRING] system main not handle 0x"
                            + Integer.toHexString(msg.what) + " callback to notify", 0);
                    systemStateMachine.notifier.post(MessageWrapper.unwrap(msg));
                    break;
            }
        }
        return result;
    }
}
