/*
 * Handles messages for the idle state, where image transfers, prints and firmware sends begin.
 * handleMessage accepts or rejects codes of groups 4096 and 12288 against fixed lists.
 * processMessage routes messages by group and then by type to command, event or data-receive
 * handlers. Commands become request messages for requestHandler, and some also call switchState
 * and attach a ResultCallback. Those callbacks chain further requests: a successful start sends
 * the first data chunk, each unfinished chunk sends the next, and a finished chunk sends an end
 * request, while a failed start or print calls switchState(2).
 */
package app.print.state;

import android.os.Message;
import ability.MessageWrapper;
import ability.link.ConnectionKeeper.ResultCallback;
import ability.core.AbilityMessage;
import ability.core.AbilityMessage.AbilityRequest;
import ability.core.AbilityMessage.DataResult;
import ability.core.Messages.ErrorEvent;
import ability.core.Messages.TaskProgress;
import ability.core.Messages.VerifyRequest;
import ability.core.Messages.VerifyWarning;
import app.print.SystemStateMachine;

/**
 * Keeps no fields of its own; every step works through systemStateMachine and owner, which come
 * from SystemBaseState.
 */
public class SystemIdleState extends SystemBaseState {


    public SystemIdleState(SystemStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public void onEnter() {
        log("enter SystemIdleState ***********************************************", 2);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result;

        // Ignored messages are accepted before their group is looked at.
        if (isIgnoredMessage(msg)) {
            return true;
        }

        // Only the 4096 and 12288 groups have accept lists here; a code from any other group is
        // rejected with a warning.
        switch (AbilityMessage.getGroup(msg.what)) {

            case 4096:
                result = handleBleMessage(msg);
                break;

            case 12288:
                result = handleBtcMessage(msg);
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
        boolean result = true;

        // Without a state machine nothing is routed and false is returned.
        if (!super.hasStateMachine()) {
            result = false;
        } else {
            switch (AbilityMessage.getGroup(msg.what)) {
                case 4096:
                    result = handleBleGroup(msg);
                    break;

                case 12288:
                    result = handleBtcGroup(msg);
                    break;

                // An unknown group is logged, but result keeps its initial true.
                default:
                    log("[ERROR] message  0x" + Integer.toHexString(msg.what) + " wrong group", 0);
                    break;
            }
        }

        return result;
    }

    /**********************************************************************************
     *
     *                                      BLE
     *
     ***********************************************************************************/

    public boolean handleBleMessage(Message msg) {
        // Serves as the accept list for BLE codes: a listed code returns true and nothing else
        // happens here.
        boolean result = true;

        switch (msg.what) {

            case 4096:
            case 4336:
            case 4337:
            case 4352:
            case 4512:
                break;

            // For unlisted codes the result comes from the ignore check, and the warning is logged
            // whatever that check returns.
            default:
                result = super.isIgnoredMessage(msg);
                log("[Warning] Message 0x" + Integer.toHexString(msg.what) + " does not be handled", 1);
                break;
        }
        return result;
    }


    private boolean handleBleGroup(Message msg) {
        // Stays false for any type other than 0, which goes to handleBleCommand, or 256, which
        // goes to handleBleEvent.
        boolean result = false;
        int msgType = AbilityMessage.getType(msg.what);

        switch (msgType) {
            case 0:
                result = handleBleCommand(msg);
                break;

            case 256:
                result = handleBleEvent(msg);
                break;

            default:
                log("[ERROR] the message 0x" + Integer.toHexString(msg.what) + " is wrong ble type", 0);
                break;
        }
        return result;
    }


    private boolean handleBleCommand(Message msg) {
        boolean result = true;
        // The message is converted before its code is checked; only 4096, 4336 and 4337 are sent
        // on.
        Message requestMsg = toRequestMessage(msg);

        switch (msg.what) {

            case 4096:
            case 4336:
            case 4337:
                systemStateMachine.requestHandler.send(requestMsg);
                break;

            default:
                result = false;
                log("[ERROR] the message 0x" + Integer.toHexString(msg.what) + " is not ble command type", 0);
                break;
        }

        return result;
    }


    private boolean handleBleEvent(Message msg) {
        // Starts false, so only 4352 and 4512 return true.
        boolean result = false;
        MessageWrapper wrapper = new MessageWrapper(msg);

        switch (msg.what) {

            case 4352:
                // A 4352 payload goes to the notifier unchanged, with no state change.
                systemStateMachine.notifier.post(wrapper.getPayload());
                result = true;
                break;

            case 4512: {

                // The cast assumes a VerifyRequest payload. Both outcomes stay in this
                // state: result 0 posts TaskProgress(3, 100), and anything else posts a
                // VerifyWarning built from the code and detail.
                VerifyRequest verification = (VerifyRequest) wrapper.getPayload();
                if (verification.getResult() == 0) {
                    log("Check image integrity OK", 1);
                    TaskProgress taskProgress = new TaskProgress(3, 100);
                    systemStateMachine.notifier.post(taskProgress);
                } else {
                    VerifyWarning checkResult = new VerifyWarning(verification.getResult(),
                            verification.getDetail(), true);
                    systemStateMachine.notifier.post(checkResult);
                }
                result = true;
                break;
            }

            default:
                log("[ERROR] the message 0x" + Integer.toHexString(msg.what) + " is not ble event type", 0);
                break;
        }

        return result;
    }

    /**********************************************************************************
     *
     *                                      BTC
     *
     ***********************************************************************************/

    public boolean handleBtcMessage(Message msg) {
        // Serves as the accept list for BTC codes. Being listed only means accepted; the
        // forwarding, posting and state switches happen in the processMessage handlers.
        boolean result = true;
        switch (msg.what) {

            case 12288:
            case 12289:
            case 12290:
            case 12291:
            case 12304:
            case 12320:
            case 12321:
            case 12528:
            case 12529:
            case 12530:
            case 12544:
            case 12545:
            case 12546:
            case 12547:
            case 12548:
            case 12563:
            case 12564:
            case 12592:

            case 12672:
            case 12673:
            case 12674:
            case 12675:
            case 12676:
            case 12677:
            case 12678:

            case 12688:
            case 12689:
            case 12690:
            case 12691:
            case 12692:
            case 12693:
            case 12694:
            case 12695:
            case 12696:
            case 12697:
            case 12698:
            case 12699:

            case 12768:
            case 12769:
            case 12773:

            case 12800:
            case 12801:
            case 12802:
            case 12803:
            case 12804:
            case 12805:
            case 12806:
            case 12807:

            case 13568:
            case 13569:
            case 13570:
                break;
            default:
                // Same rule as in handleBleMessage: the result comes from the ignore check, and
                // the warning is always logged.
                result = super.isIgnoredMessage(msg);
                log("[Warning] Message 0x" + Integer.toHexString(msg.what) + " does not be handled", 1);
                break;
        }
        return result;
    }

    private boolean handleBtcGroup(Message msg) {
        // Any type other than 0, 256, 512 or 1280 leaves result false after an error log.
        boolean result = false;
        int msgType = AbilityMessage.getType(msg.what);

        // Types 0 and 512 are commands and 256 are events. Type 1280 goes to
        // handleBtcDataReceiveCommand, which sends 13568 to 13570 on as requests instead of notifying.
        switch (msgType) {
            case 0:
            case 512:
                result = handleBtcCommand(msg);
                break;

            case 256:
                result = handleBtcEventMessage(msg);
                break;

            case 1280:
                result = handleBtcDataReceiveCommand(msg);
                break;

            default:
                log("[ERROR] the message 0x" + Integer.toHexString(msg.what) + " is wrong btc type", 0);
                break;
        }
        return result;
    }

    private boolean handleBtcDataReceiveCommand(Message msg) {
        boolean result = true;

        // Only 13568 to 13570 are forwarded as requests; any other type-1280 code returns false.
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

    private boolean handleBtcCommand(Message msg) {
        boolean result = true;
        // Built once, then either sent as it is or first given a ResultCallback in obj for the
        // start and print commands below.
        Message requestMsg = toRequestMessage(msg);
        switch (msg.what) {
            // send directly
            case 12289:
            case 12290:
            case 12320:
            case 12321:
            case 12528:
            case 12529:
            case 12530:
            case 12800:
            case 12801:
            case 12802:
            case 12803:
            case 12804:
            case 12805:
            case 12806:
            case 13568:
                systemStateMachine.requestHandler.send(requestMsg);
                break;

            // goto next state
            case 12304:
                // The state is switched before the request is sent. startFwTransferCallback
                // replaces any obj that toRequestMessage set, and on a failed start it calls
                // switchState(2).
                systemStateMachine.switchState(4);
                requestMsg.obj = startFwTransferCallback();
                systemStateMachine.requestHandler.send(requestMsg);
                break;

            case 12288:
                // 12288 and 12291 both call switchState(3) but attach different callbacks. This
                // one starts the chunked image transfer, while printImageCallback only reports and
                // switches back on failure.
                systemStateMachine.switchState(3);
                requestMsg.obj = startImageTransferCallback();
                systemStateMachine.requestHandler.send(requestMsg);
                break;

            // goto next state
            case 12291:
                systemStateMachine.switchState(3);
                requestMsg.obj = printImageCallback();
                systemStateMachine.requestHandler.send(requestMsg);

                break;

            default:
                log("[ERROR] the message 0x" + Integer.toHexString(msg.what) + " is not btc command type", 0);
                result = false;
                break;
        }
        return result;
    }

    private boolean handleBtcEventMessage(Message msg) {
        // Starts true; only the default branch returns false.
        boolean result = true;
        MessageWrapper wrapper = new MessageWrapper(msg);
        switch (msg.what) {
            case 12545: {
                // A print-done event sends the 275456 request with defaultCallback whatever result
                // it reports, and posts the payload afterwards.
                log("EVENT_PRINT_IMAGE_DONE: " + wrapper.getPayload().getResult(), 0);

                Message resultRequest = new Message();
                resultRequest.what = 275456;
                resultRequest.obj = defaultCallback();
                systemStateMachine.requestHandler.send(resultRequest);

                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            }

            case 12546: {
                log("get AbilityBTCMsg.EVENT_CLEAR_IMAGE_BUFFER_DONE", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());

                break;
            }

            case 12547:
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12548: {
                log("get AbilityBTCMsg.EVENT_PRINTER_WAIT_TRANSFER_RESUME", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            }

            case 12563: {
                // Unlike the same event in SystemFwUpgradingState, no state switch happens here;
                // only a zero result sends the 275457 request.
                log("EVENT_UPGRADE_FW_DONE: " + wrapper.getPayload().getResult(), 0);

                if (wrapper.getPayload().getResult() == 0) {
                    Message resultRequest = new Message();
                    resultRequest.what = 275457;
                    resultRequest.obj = defaultCallback();
                    systemStateMachine.requestHandler.send(resultRequest);
                }

                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            }

            case 12564: {
                // The payload's result code is wrapped in a new ErrorEvent and posted through
                // owner.notifier instead of the payload itself.
                int error = wrapper.getPayload().getResult();
                log("AbilityBTCMsg.EVENT_START_SEND_IMAGE_FAILED: " + error, 0);
                owner.notifier.post(new ErrorEvent(error));
                break;
            }

            // enter the data transfer mode
            case 12592:
                // The payload is posted first, then the machine switches with switchState(5).
                log("transitionTo DATA_RECV_MODE", 0);
                systemStateMachine.notifier.post(wrapper.getPayload());
                systemStateMachine.switchState(5);
                break;

            case 12597:
                // 12597 posts nothing; it only switches state.
                systemStateMachine.switchState(6);
                break;

            case 12672:
                // This case and the warning cases below differ only in their log text; each posts
                // its payload unchanged.
                log("get AbilityBTCMsg.EVENT_BATTERY_STATUS_CHANGE", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12673:
                log("get AbilityBTCMsg.EVENT_WARNING_BATTERY_OVERHEAT_POWER_OFF", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12674:
                log("get AbilityBTCMsg.EVENT_WARNING_LOW_BATTERY_POWER_OFF", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12675:
                log("get AbilityBTCMsg.EVENT_WARNING_BATTERY_OVERHEAT_WARNING", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12676:
                log("get AbilityBTCMsg.EVENT_WARNING_LOW_TEMPERATURE", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12677:
                log("get AbilityBTCMsg.EVENT_WARNING_OVERHEAT_STOP_CHARGING", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12678:
                log("get AbilityBTCMsg.EVENT_WARNING_LOW_TEMPERATURE_STOP_CHARGING", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12688:
                log("get AbilityBTCMsg.EVENT_WARNING_PRINT_GENERAL_ERROR", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12689:
                log("get AbilityBTCMsg.EVENT_WARNING_NO_PAPER", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12690:
                log("get AbilityBTCMsg.EVENT_WARNING_JAMMED", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12691:
                log("get AbilityBTCMsg.EVENT_WARNING_IMAGE_ERROR", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12692:
                log("get AbilityBTCMsg.EVENT_WARNING_COVER_OPENED", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12693:
                log("get AbilityBTCMsg.EVENT_WARNING_INVALID_PAPER", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12694:
                log("get AbilityBTCMsg.EVENT_WARNING_GET_PAPER_ERROR", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12695:
                log("get AbilityBTCMsg.EVENT_WARNING_PRINTER_HEAD_OVERHEAT", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12696:
                log("get AbilityBTCMsg.EVENT_WARNING_BATTERY_LOW_FOR_PRINT", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12697:
                log("get AbilityBTCMsg.EVENT_WARNING_PRINTER_HEAD_LOW_TEMPERATURE", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12698:
                log("get AbilityBTCMsg.EVENT_WARNING_HARDWARE_ERROR", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12699:
                log("get AbilityBTCMsg.EVENT_WARNING_EJECTING_PAPER", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12768:
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12769:
                log("get AbilityBTCMsg.EVENT_TEMPERATURE_CHANGE", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12773:
                log("get EVENT_TOTAL_PRINTED_NUMBER_CHANGE", 2);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            default:
                // Unknown event codes return false after an error log.
                log("[ERROR] the message 0x" + Integer.toHexString(msg.what) + " is not btc event type", 0);
                result = false;
                break;
        }

        return result;
    }

    /**********************************************************************************
     *
     *                                Callback Method
     *                                S T A R T -> T R A N S F E R -> E N D
     *
     ***********************************************************************************/


    /** Print image **/
    public ResultCallback printImageCallback() {
        // The callback switches back with switchState(2) only on a nonzero result. The request is
        // posted through owner.notifier in both cases, and no further request is sent.
        return new ResultCallback() {
            @Override
            public void onResult(AbilityRequest request) {
                log(">> PrintImageCmdCallback 0x" + Integer.toHexString(request.getCommand()), 1);

                if (request.getResult() != 0) {
                    log("[Callback] Print image failed: " + request.getResult() + ", back to idle mode", 1);
                    systemStateMachine.switchState(2);
                }

                owner.notifier.post(request);
            }
        };
    }


    /** Start image transfer **/
    public ResultCallback startImageTransferCallback() {
        // A zero result sends the first 274689 data request with a fresh
        // transferImageDataCallback; a nonzero result calls switchState(2) instead. The request is
        // posted in both cases.
        return new ResultCallback() {
            @Override
            public void onResult(AbilityRequest request) {
                log(">> StartImageTransferCmdCallback 0x" + Integer.toHexString(request.getCommand()), 1);

                if (request.getResult() != 0) {
                    log("[Callback] Start image transfer failed: " + request.getResult(), 1);
                    systemStateMachine.switchState(2);
                } else {
                    Message transferMsg = new Message();
                    transferMsg.what = 274689;
                    transferMsg.obj = transferImageDataCallback();
                    systemStateMachine.requestHandler.send(transferMsg);
                }
                owner.notifier.post(request);
            }
        };
    }

    /** Transfer image data **/
    public ResultCallback transferImageDataCallback() {
        return new ResultCallback() {
            @Override
            public void onResult(AbilityRequest request) {
                // The cast requires the request answering 274689 to be a DataResult.
                DataResult dataResult = (DataResult) request;

                log(">> TransferImageDataCallback " + dataResult.isDone(), 1);

                // Only -1 stops the chain; any other value, including other nonzero codes, keeps
                // it going. Example: a result of 0 with isDone false sends another 274689, and
                // isDone true sends 274690.
                if (dataResult.getResult() != -1) {
                    // Each unfinished chunk sends another 274689 with a fresh callback, so there
                    // is one request per chunk until isDone. A single 274690 then ends the
                    // transfer.
                    if (dataResult.isDone()) {
                        // end of transfer
                        Message endMsg = new Message();
                        endMsg.what = 274690;
                        endMsg.obj = defaultCallback();
                        systemStateMachine.requestHandler.send(endMsg);

                    } else {
                        // send next data
                        Message sendData = new Message();
                        sendData.what = 274689;
                        sendData.obj = transferImageDataCallback();
                        systemStateMachine.requestHandler.send(sendData);
                    }
                } else {
                    // On -1 nothing is sent, posted or switched. The result is appended with no
                    // space, so the log reads e.g. "stop transferring-1".
                    log("Transfer image failed, stop transferring" + dataResult.getResult(), 1);
                }
            }
        };
    }

    /** Start fw transfer **/
    public ResultCallback startFwTransferCallback() {
        // Same shape as startImageTransferCallback but for firmware: success sends the first
        // 274753 with transferFwBinaryCallback, failure calls switchState(2), and the request is
        // posted in both cases.
        return new ResultCallback() {
            @Override
            public void onResult(AbilityRequest request) {
                log(">> StartFwTransferCmdCallback", 1);

                if (request.getResult() != 0) {
                    log("Start fw transfer failed: " + request.getResult() + ", switch back to idle mode", 1);
                    systemStateMachine.switchState(2);
                } else {
                    Message transferMsg = new Message();
                    transferMsg.what = 274753;
                    transferMsg.obj = transferFwBinaryCallback();
                    systemStateMachine.requestHandler.send(transferMsg);
                }
                owner.notifier.post(request);
            }
        };
    }


    /** Transfer Fw binary **/
    public ResultCallback transferFwBinaryCallback() {
        // Mirrors transferImageDataCallback, with 274753 for each chunk and 274754 to end. A -1
        // result stops the chain with only a log line and posts nothing.
        return new ResultCallback() {
            @Override
            public void onResult(AbilityRequest request) {
                log(">> TransferFwBinaryCallback", 1);
                // As in the image chain, the request answering 274753 has to be a DataResult.
                DataResult dataResult = (DataResult) request;

                if (dataResult.getResult() != -1) {
                    // Each unfinished chunk creates a new callback, so the chain lasts until
                    // isDone is true or a -1 arrives.
                    if (dataResult.isDone()) {
                        // end of transfer
                        Message endMsg = new Message();
                        endMsg.what = 274754;
                        endMsg.obj = defaultCallback();
                        systemStateMachine.requestHandler.send(endMsg);

                    } else {
                        // send next data
                        Message sendData = new Message();
                        sendData.what = 274753;
                        sendData.obj = transferFwBinaryCallback();
                        systemStateMachine.requestHandler.send(sendData);
                    }
                } else {
                    log("Transfer fw failed, stop transferring" + dataResult.getResult(), 1);
                }
            }
        };
    }
}
