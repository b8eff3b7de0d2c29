/*
 * Handles messages while firmware is being sent. handleMessage decides which codes this state
 * accepts, and processMessage routes messages by type to command forwarding or event handling. A
 * small set of commands goes on to requestHandler as request messages. Events are posted to the
 * notifier, and verification failure, cancel and completion events call switchState(2). The
 * cancelAllowed flag is shared by onEnter, handleMessage and handleEventMessage, and it admits
 * only one 12305 per cycle.
 */
package app.print.state;

import android.os.Message;
import ability.MessageWrapper;
import ability.core.AbilityMessage;
import ability.core.Messages.TaskProgress;
import ability.core.Messages.VerifyRequest;
import app.print.SystemStateMachine;

/**
 * Firmware-sending state. The cancelAllowed flag lets a 12305 be accepted only once, until a 12561
 * event or a fresh entry sets it back to true.
 */
public class SystemFwUpgradingState extends SystemBaseState {
    /**
     * Only handleMessage reads this flag; only the first accepted 12305 clears it.
     */
    private boolean cancelAllowed = true;

    public SystemFwUpgradingState(SystemStateMachine systemStateMachine) {
        super(systemStateMachine);
    }

    @Override
    public void onEnter() {
        // Resetting on entry means each new stay starts with a 12305 allowed, even if the last
        // stay ended without a 12561 event.
        cancelAllowed = true;
        log("enter SystemFwUpgradingState ***********************************************", 2);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;

        // Ignored messages count as handled and bypass both the code list and the cancel flag.
        if (isIgnoredMessage(msg)) {
            return result;
        }

        switch (msg.what) {
            case 4513:
            case 12306:
            case 12544:
            case 12560:
            case 12561:
            case 12562:
            case 12563:

            case 12672:
            case 12673:
            case 12674:
            case 12675:
            case 12676:
            case 12677:

            case 12769:
            case 12801:
            case 12802:
            case 12816:
                break;

            // Example: the first 12305 finds cancelAllowed true, is accepted and clears the flag.
            // A second 12305 before 12561 or re-entry logs the warning and returns false.
            case 12305:
                if (!cancelAllowed) {
                    log("Cancel fw sending in canceling situation!!", 0);
                    result = false;
                } else {
                    cancelAllowed = false;
                }
                break;

            // Unlisted codes return false, and the code is logged in hex, e.g. 12288 appears as
            // 0x3000.
            default:
                result = false;
                log("[Warning] Message 0x" + Integer.toHexString(msg.what) + " does not be handled", 1);
                break;
        }
        return result;
    }

    @Override
    public boolean processMessage(Message msg) {
        // -1 means unhandled. A missing state machine or an unknown type leaves it at -1, so only
        // a handler returning true makes this method return true.
        int result = -1;

        if (super.hasStateMachine()) {
            int msgType = AbilityMessage.getType(msg.what);
            // Types 0 and 512 both count as commands and 256 as events; any other type is logged
            // and ends as false.
            switch (msgType) {
                case 0:
                case 512:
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

    private boolean handleCommandMessage(Message msg) {
        boolean result = true;

        // Each listed code, 12305 included, is forwarded on every call; the once-only rule for
        // 12305 is applied in handleMessage, not here.
        Message requestMsg = toRequestMessage(msg);
        switch (msg.what) {
            case 12305:
            case 12306:
            case 12801:
            case 12802:
            case 12816:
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

            /** Firmware verification done **/
            case 4513: {

                // The cast assumes the 4513 payload is a VerifyRequest.
                VerifyRequest verification = (VerifyRequest) wrapper.getPayload();
                if (verification.getResult() == 0) {

                    log("Check FW integrity OK", 1);
                    // A passed check posts TaskProgress(3, 100) and leaves the machine in this
                    // state.
                    TaskProgress taskProgress = new TaskProgress(3, 100);
                    systemStateMachine.notifier.post(taskProgress);
                } else {
                    log("Return to IDLE mode because fw verification failed: " + verification.getResult(), 0);
                    // On a failed check the state is switched before TaskProgress(-2, 100) is
                    // posted.
                    systemStateMachine.switchState(2);
                    TaskProgress taskProgress = new TaskProgress(-2, 100);
                    systemStateMachine.notifier.post(taskProgress);
                }
                break;
            }

            case 12544:
            case 12560:
            case 12562:
            case 12672:
            case 12673:
            case 12674:
            case 12675:
            case 12676:
            case 12677:
            case 12769:
                // These events pass through to the notifier unchanged, with no state change.
                systemStateMachine.notifier.post(wrapper.getPayload());
                result = true;
                break;

            case 12561:
                log("Cancel fw sending, back to idle mode", 1);
                // Restoring cancelAllowed lets a later 12305 be accepted again.
                cancelAllowed = true;
                // back to idle mode
                systemStateMachine.switchState(2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                result = true;
                break;

            case 12563: {
                log("EVENT_UPGRADE_FW_DONE: " + wrapper.getPayload().getResult(), 0);

                // back to idle
                systemStateMachine.switchState(2);

                // Only a zero result sends the follow-up 275457 request with defaultCallback. The
                // payload is posted either way, after the state switch.
                if (wrapper.getPayload().getResult() == 0) {
                    Message resultRequest = new Message();
                    resultRequest.what = 275457;
                    resultRequest.obj = defaultCallback();
                    systemStateMachine.requestHandler.send(resultRequest);
                }

                systemStateMachine.notifier.post(wrapper.getPayload());
                result = true;
                break;
            }

            default:
                result = false;
                log(" Warning not handle processMessage 0x" + Integer.toHexString(msg.what), 1);
                break;
        }

        return result;
    }

}
