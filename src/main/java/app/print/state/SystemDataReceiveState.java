/*
 * Handles state 5: handleMessage accepts a fixed set of codes and rejects the rest with a warning,
 * and processMessage routes accepted codes by message type. Commands 13568 to 13570 go to the link
 * with the default callback, printer events are passed to the listener, and event 12593 ends the
 * mode by returning to idle before it is reported.
 */
package app.print.state;

import android.os.Message;
import ability.MessageWrapper;
import ability.core.AbilityMessage;
import app.print.SystemStateMachine;

/**
 * The data-receive state (5). Its handleMessage accepts a fixed list of codes. Its processMessage
 * sends type 1280 on as requests and type 256 on to the notifier.
 */
public class SystemDataReceiveState extends SystemBaseState {


    public SystemDataReceiveState(SystemStateMachine systemStateMachine) {
        super(systemStateMachine);
    }

    @Override
    public void onEnter() {
        log("enter SystemPrintingState ***********************************************", 2);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Starts true so each listed case needs only a break; only the default turns it false.
        boolean result = true;

        // Messages the base state ignores count as handled and never reach the list below.
        if (isIgnoredMessage(msg)){
            return result;
        }

        // Example: 12593 is accepted; 4512 is not listed, so it is logged as 0x11a0 at level 1 and
        // the machine skips processMessage.
        switch (msg.what) {
            case 12593:
            case 12594:
            case 12595:
                break;

            case 12672:
            case 12673:
            case 12674:
            case 12769:
                break;

            /** Printer event message **/
            case 12688:
            case 12689:
            case 12690:
            case 12691:
            case 12692:
            case 12693:
            case 12694:
                break;

            case 13568:
            case 13569:
            case 13570:
                break;

            default:
                result = false;
                log("[Warning] Message 0x" + Integer.toHexString(msg.what) + " does not be handled", 1);
                break;
        }
        return result;
    }

    @Override
    public boolean processMessage(Message msg) {
        // 1 stands for success; only a handler that returned true yields it.
        int result = -1;

        // With no state machine, or with a type other than 1280 or 256, the result stays -1 and
        // false is returned.
        if (super.hasStateMachine()) {
            // A code that passed handleMessage can still fail here when its type sends it to a
            // handler that lacks it.
            int msgType = AbilityMessage.getType(msg.what);
            switch (msgType) {
                case 1280:
                    result = handleCommandMessage(msg) ? 1 : -1;
                    break;

                case 256:
                    result = handleEventMessage(msg) ? 1 : -1;
                    break;

                default:
                    log("[ERROR] the message 0x" + Integer.toHexString(msg.what) + " is wrong type", 0);
                    break;
            }
        }

        return result == 1;
    }

    /**
     * Only 13568, 13569 and 13570 are sent; they keep the default callback, so their replies go
     * straight to the listener.
     */
    private boolean handleCommandMessage(Message msg) {
        boolean result = true;
        // The request message is built before the switch, even for codes that are then rejected.
        Message requestMsg = toRequestMessage(msg);
        switch (msg.what) {
            case 13568:
            case 13569:
            case 13570:
                systemStateMachine.requestHandler.send(requestMsg);
                break;

            default:
                result = false;
                log(" Warning not handle processMessage 0x" + Integer.toHexString(msg.what), 1);
                break;
        }
        return result;
    }

    private boolean handleEventMessage(Message msg) {
        boolean result = true;
        MessageWrapper wrapper = new MessageWrapper(msg);

        switch (msg.what) {
            // Only 12593 changes state here, and it returns to state 2. Every other event below is
            // posted with no state change.
            case 12593: {
                // notify client and back to idle mode
                systemStateMachine.switchState(2);
                // Posted after the switch, so the idle state's onEnter has already run when the
                // event is queued for the listener.
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            }

            case 12594:
            case 12595:
            case 12672:
            case 12673:
            case 12674:

            case 12688:
            case 12689:
            case 12690:
            case 12691:
            case 12692:
            case 12693:
            case 12694:

            case 12769:
                // All these codes share one path: the payload is posted unchanged and the state
                // stays 5.
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            default:
                result = false;
                log(" Warning not handle processMessage 0x" + Integer.toHexString(msg.what), 1);
                break;
        }
        return result;
    }
}
