/*
 * Runs state 3, from image transfer through printing. handleMessage only decides which codes are
 * taken and uses up the single cancel allowed per entry; processMessage then routes commands to
 * dispatchCommand and printer events to handleEvent. A 12288 reply starts a chain of callbacks
 * that sends image data with 274689 until a reply reports done, then asks for the transfer result
 * with 274690. Print done, cancel done, failed verification, a failed start or a bad printer
 * status return the machine to 2, while warnings are passed on and printing continues.
 */
package app.print.state;

import android.os.Message;
import ability.MessageWrapper;
import ability.core.AbilityMessage;
import ability.core.Messages;
import ability.link.ConnectionKeeper;
import app.print.SystemStateMachine;

/**
 * The state of system to print an image
 *
 */
public class SystemImagePrintingState extends SystemBaseState
{

    // For canceling printing cmd state check, to make sure never send canceling cmd twice
    private boolean cancelAllowed = true;

    public SystemImagePrintingState( SystemStateMachine systemStateMachine )
    {
        super( systemStateMachine );
    }

    /**
     * The flag lives in this object, which the machine creates once in init and keeps across
     * entries; without the reset a cancel used in one print would block cancels in the next.
     */
    @Override
    public void onEnter()
    {
        // Each entry into this state allows one new cancel.
        cancelAllowed = true;
        log( "enter SystemPrintingState " +
                "***********************************************", 2 );
    }


    /**
     * Decides only whether the state takes a code; nothing is sent here. Because processMessage
     * runs only after a true result, a refused cancel is not sent. Example: two 12290 in one
     * entry: the first clears cancelAllowed and returns true, the second is logged at level 0 and
     * returns false.
     */
    @Override
    public boolean handleMessage( Message message )
    {
        boolean ret = false;

        // Ignored messages count as handled: they return true without reaching the switch or the
        // unhandled-message log.
        if ( isIgnoredMessage( message ) )
            return true;

        switch ( message.what )
        {
            // Starting a transfer is accepted without conditions; the chain it starts runs in the
            // callbacks below.
            case 12288 :
                ret = true;
                break;

            // Only the first cancel is accepted. Repeats are logged and rejected with false until
            // the flag is set again.
            case 12290 :
                if ( !cancelAllowed )
                {
                    log( "Cancel image sending in canceling situation!!", 0 );
                }
                else
                {
                    cancelAllowed = false;
                    ret = true;
                }
                break;
            // These codes are accepted as they are. Any code not listed here is logged and returns
            // false.
            case 4512:
            case 12291:
            case 12544:
            case 12545:
            case 12546:
            case 12547:
            case 12564:
            case 12672:
            case 12673:
            case 12674:
            case 12675:
            case 12676:
            case 12677:
            case 12678:

            // Warnings while printing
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
            case 12807:

                ret = true;
                break;

            default:
                log( "[Warning] Message 0x" + Integer.toHexString( message.what ) +
                        " does not be handled", 1 );
                ret = false;
        }

        return ret;
    }


    /**
     * Returns false for an unknown type or for a code its handler does not list; otherwise the
     * handler's own result.
     */
    @Override
    public boolean processMessage( Message message )
    {
        boolean ret = false;
        // Without a state machine nothing is dispatched and false is returned.
        if ( super.hasStateMachine() )
        {
            // The message type picks the route. Types 0 and 512 go out as commands, 256 are device
            // events, and anything else is logged and rejected.
            switch ( AbilityMessage.getType( message.what ) )
            {
                case 0 :
                case 512 :
                    ret = dispatchCommand( message );
                    break;
                case 256 :
                    ret = handleEvent( message );
                    break;
                default :
                    log( "[ERROR] the message 0x" + Integer.toHexString( message.what ) + " is wrong type", 0 );
            }
        }
        return ret;
    }


    /***************************************** Dispatch Message *****************************************************/

    private boolean dispatchCommand( Message message )
    {
        boolean ret = true;
        // Only 12288, 12291 and 12801 get a reply callback set here. The other commands keep the
        // default one from toRequestMessage.
        Message msg2send = toRequestMessage( message );
        switch ( message.what )
        {
            // The cancel goes out with the default callback; cancelAllowed stays false until
            // onEnter or event 12547 sets it again.
            case 12290 :
                systemStateMachine.requestHandler.send( msg2send );
                break;
            // The reply to this command starts the chunk chain in
            // createStartImageTransferCallback.
            case 12288 :
                msg2send.obj = createStartImageTransferCallback();
                systemStateMachine.requestHandler.send( msg2send );
                break;
            // A failed print reply returns the machine to 2 inside the callback.
            case 12291 :
                msg2send.obj = createPrintImageCallback();
                systemStateMachine.requestHandler.send( msg2send );
                break;
            // The status reply decides whether printing goes on; see createPrinterStatusCallback.
            case 12801 :
                msg2send.obj = createPrinterStatusCallback();
                systemStateMachine.requestHandler.send( msg2send );
                break;
            case 12800 :
            case 12802 :
            case 12803 :
            case 12804 :
            case 12805 :
            case 12807 :
                systemStateMachine.requestHandler.send( msg2send );
                break;
            // The request built above is not sent, and false tells the machine the code was not
            // acted on.
            default :
                log( " Warning not handle processMessage 0x" + Integer.toHexString( message.what ), 1 );
                ret = false;

        }
        return ret;
    }

    /**
     * Reacts to device events. Most cases pass the payload on to listeners. 4512 and 12564 send
     * events built here instead.
     */
    private boolean handleEvent( Message message )
    {
        boolean ret = true;
        MessageWrapper wrapper = new MessageWrapper( message );
        // Every case that changes state calls switchState before posting, so the listener runs
        // after the machine has left state 3.
        switch ( message.what )
        {
            case 12544 :
            case 12546 :
            case 12672 :
            case 12673 :
            case 12674 :
            case 12675 :
            case 12676 :
            case 12677 :
            case 12678 :
            case 12769 :
            case 12773 :
                // Passed on unchanged, with no log and no state change, so printing continues.
                systemStateMachine.notifier.post( wrapper.getPayload() );
                break;
            case 12545:
                log("EVENT_PRINT_IMAGE_DONE: " + wrapper.getPayload().getResult(), 0);
                // The state changes to 2 first. Only then is the 275456 result request sent and
                // the payload passed on.
                systemStateMachine.switchState(2); // back to idle mode
                // A fresh message with only what and the callback set; 275456 is one of the
                // commands SystemStateMachine.intercept returns true for.
                Message resultRequest = new Message();
                resultRequest.what = 275456;
                resultRequest.obj = defaultCallback();
                systemStateMachine.requestHandler.send( resultRequest );

                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 4512: {
                // The payload of event 4512 must be a Messages.VerifyRequest, or the cast fails.
                Messages.VerifyRequest verification = (Messages.VerifyRequest) wrapper.getPayload();
                // A result of 0 means the image checked out. Any other value ends printing and is
                // reported together with its detail.
                if (verification.getResult() == 0) {
                    log("Check image integrity OK", 1);

                    // On success the listener gets a progress object built here rather than the
                    // request, and the state stays 3.
                    Messages.TaskProgress progress = new Messages.TaskProgress(3, 100);
                    systemStateMachine.notifier.post(progress);
                } else {
                    log("Return to IDLE mode because image data verification failed: "
                            + verification.getResult(), 0);

                    systemStateMachine.switchState(2); // back to idle mode
                    Messages.VerifyWarning warn = new Messages.VerifyWarning(verification.getResult(), verification.getDetail(), true);
                    systemStateMachine.notifier.post(warn);
                }
            }
            break;

            case 12768:
                // Passed on like the plain events above, without a log line.
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12547:
                log("Cancel printing, back to idle mode", 1);
                // The cancel is done, so a later cancel may be sent again.
                cancelAllowed = true;
                systemStateMachine.switchState(2); // back to idle mode
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            // warnings
            case 12688:
                log("WARNING! while printing, EVENT_WARNING_PRINT_GENERAL_ERROR", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12689:
                log("WARNING! while printing, EVENT_WARNING_NO_PAPER", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12690:
                log("WARNING! while printing, EVENT_WARNING_JAMMED", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12691:
                log("WARNING! while printing, EVENT_WARNING_IMAGE_ERROR", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12692:
                log("WARNING! while printing, EVENT_WARNING_COVER_OPENED", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12693:
                log("WARNING! while printing, EVENT_WARNING_INVALID_PAPER", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12694:
                log("WARNING! while printing, EVENT_WARNING_GET_PAPER_ERROR", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12695:
                log("WARNING! while printing, EVENT_WARNING_PRINTER_HEAD_OVERHEAT", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12696:
                log("WARNING! while printing, EVENT_WARNING_BATTERY_LOW_FOR_PRINT", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12697:
                log("WARNING! while printing, EVENT_WARNING_PRINTER_HEAD_LOW_TEMPERATURE", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12698:
                log("WARNING! while printing, EVENT_WARNING_HARDWARE_ERROR", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;
            case 12699:
                log("WARNING! while printing, EVENT_WARNING_EJECTING_PAPER", 1);
                systemStateMachine.notifier.post(wrapper.getPayload());
                break;

            case 12564:
                int errorCode = wrapper.getPayload().getResult();
                log("AbilityBTCMsg.EVENT_START_SEND_IMAGE_FAILED: " + errorCode, 0);
                systemStateMachine.switchState(2); // Back to idle mode

                // The listener gets an ErrorEvent carrying the result code instead of the original
                // payload, and the state has already returned to 2.
                Messages.ErrorEvent error = new Messages.ErrorEvent(errorCode);
                // app refers to the same object as systemStateMachine; the SystemBaseState
                // constructor sets both.
                app.notifier.post(error);
                break;

            default:
                // A code accepted by handleMessage but missing here, for instance one listed only
                // as a command whose type routes it to events, is logged and returns false.
                log( " Warning not handle processMessage 0x" +
                        Integer.toHexString( message.what ), 1);
                ret = false;

        }

        return ret;
    }




    /**************************************** Callbacks ***************************************/

    /**
     * Callback of the printer status request,
     * goes back to idle mode on an error status
     *
     */
    public ConnectionKeeper.ResultCallback createPrinterStatusCallback() {
        // Example: a status whose high part is 1 leaves the machine in 3; a high part of 2 logs at
        // level 1 and returns to 2. The cast requires the reply to 12801 to be a
        // Messages.PrinterStatusRequest.
        return new ConnectionKeeper.ResultCallback() {
            @Override
            public void onResult( AbilityMessage.AbilityRequest request ) {
                Messages.PrinterStatusRequest status = (Messages.PrinterStatusRequest) request;
                int currentStatus = status.getHigh();

                // A high status of 0 or 1 lets printing go on, and any other value returns to
                // state 2. Listeners get the status either way.
                switch ( currentStatus ) {
                    case 0:
                    case 1:
                        break;
                    // other wise is error, back to idle mode
                    default:
                        log("***** Encounter error printer status, back to idle mode", 1 );
                        systemStateMachine.switchState( 2 ); // back to idle mode
                        break;
                }
                // Posted after any switch, so when the listener runs on the machine's looper an
                // error status already shows state 2.
                app.notifier.post( request );
            }
        };
    }

    /**
     * Callback of the print image command
     */
    public ConnectionKeeper.ResultCallback createPrintImageCallback()
    {
        return new ConnectionKeeper.ResultCallback()
        {
            @Override
            public void onResult( AbilityMessage.AbilityRequest request )
            {
                log( ">> PrintImageCmdCallback 0x" +
                        Integer.toHexString( request.getCommand() ), 1 );

                // Example: a result of 0 keeps state 3 to wait for the print-done event 12545; a
                // result of 5 logs, returns to 2 and is still posted.
                int ret = request.getResult();
                // Only a failure changes state. The reply reaches listeners either way.
                if ( ret != 0 )
                {
                    log( "[Callback] Print image failed: " + ret + ", back to idle mode", 1 );

                    systemStateMachine.switchState( 2 );   // back to idle mode
                }
                app.notifier.post( request );

            }
        };
    }


    /**
     * Callback of the start image transfer command,
     * starts sending the image data on success
     *
     */
    public ConnectionKeeper.ResultCallback createStartImageTransferCallback()
    {
        return new ConnectionKeeper.ResultCallback()
        {
            @Override
            public void onResult( AbilityMessage.AbilityRequest request )
            {
                log( ">> StartImageTransferCmdCallback 0x" +
                        Integer.toHexString( request.getCommand() ), 1 );

                // Example: result 0 sends the first 274689 before the reply is posted; any nonzero
                // result returns to 2 and no data is sent.
                int ret = request.getResult();
                if ( ret != 0 )
                {
                    log( "[Callback] Start image transfer failed: " + ret, 1 );
                    systemStateMachine.switchState( 2 );   // back to idle mode
                }
                else
                {
                    // System command to send the image data
                    Message m = new Message();
                    // Success starts the chain. Each 274689 carries a fresh transfer callback, and
                    // that callback sends the next request.
                    m.what = 274689;
                    // Each data request carries its own new callback, which is what continues the
                    // chain; the default callback would only post the reply.
                    m.obj = createTransferImageCallback();
                    systemStateMachine.requestHandler.send( m );
                }
                app.notifier.post( request );
            }
        };
    }


    /**
     * Callback of each image data transfer
     *
     */
    public ConnectionKeeper.ResultCallback createTransferImageCallback()
    {
        // One link in the data chain. Example where the third reply reports done: the start reply
        // sends request 1, its reply sends request 2, that reply sends request 3, and its done
        // reply sends 274690, whose reply reaches the listener through the default callback.
        // Replies to 274689 themselves are not posted.
        return new ConnectionKeeper.ResultCallback()
        {
            @Override
            public void onResult( AbilityMessage.AbilityRequest request )
            {
                // The cast requires every 274689 reply to be an AbilityMessage.DataResult.
                AbilityMessage.DataResult dr = (AbilityMessage.DataResult) request;

                // When the transfer is done, send the next step; otherwise keep sending image data
                log( ">> TransferImageDataCallback " + dr.isDone(), 1 );

                // Only -1 stops the chain; any other result keeps it going. A stop here changes no
                // state and notifies no listener.
                if ( dr.getResult() != -1 )
                {
                    if ( dr.isDone() )
                    {
                        // All data is sent, so 274690 asks for the result instead of sending more
                        // data.
                        Message m = new Message();
                        // 274690 is also in SystemStateMachine.intercept's list.
                        m.what = 274690;
                        m.obj = defaultCallback();
                        systemStateMachine.requestHandler.send( m );
                    }
                    else
                    {
                        // System command to send the image data
                        Message m = new Message();
                        // A new callback per chunk keeps exactly one data request outstanding at a
                        // time.
                        m.what = 274689;
                        m.obj = createTransferImageCallback();
                        systemStateMachine.requestHandler.send( m );
                    }
                }
                else
                    log( "Transfer image failed, stop transferring" + dr.getResult(), 1 );
            }
        };
    }


}
