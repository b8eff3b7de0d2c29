/*
 * Tracks an image being sent to the printer. Between enter and exit the state is on the bus. Code
 * 12544 TaskProgress events report progress and the end of sending, and a 12547 reply ends a
 * cancel started by cancel(). Each ending posts one result event and then calls exit, which
 * unregisters the state and clears the handler's sending flag. doWork does nothing.
 */
package com.huawei.av80.printer_honor.queue.printjobstate;

import ability.AbilityInterface;
import ability.core.Messages;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;

public class SendingState extends BaseState {

    private static final String TAG = "[PrintQueueDbg] SendingState";

    @Override
    public void enter() {
        super.enter();
        Logger.d(TAG, "enter()");
    }

    @Override
    public void exit() {
        super.exit();
        Logger.d(TAG, "exit()");
        // The sending flag is cleared on every way out: ready, error or cancel reply.
        PrintQueueHandler.getInstance().setSendingFlag(false);
    }

    @Override
    public void doWork() {
    }

    @Override
    public void cancel() {
        Logger.d(TAG, "cancel()");
        Messages.CancelResponse event = new Messages.CancelResponse();
        AbilityInterface.getInstance().sendEvent(event);
        // The state stays registered until the 12547 reply, which posts cancel-done and exits.
    }

    @Override
    public int getState() {
        return PrintQueueDef.PRINT_QUEUE_STATE_SENDING;
    }

    @Override
    protected void onReceiveEvent(BusEvent event) {
        if (event.getCode() == 12544) {
            Messages.TaskProgress progress = null;
            // A payload of another type leaves progress null, and the event is ignored.
            if (event.getData() instanceof Messages.TaskProgress) {
                progress = (Messages.TaskProgress) event.getData();
            }
            if (progress != null) {
                // Status 3 posts sending-done with true and -1 with false; both end the state.
                // Status 1 forwards getReason() as a progress update and keeps waiting.
                if (progress.getStatus() == 3) {
                    Logger.d(TAG, "IMAGE_SENDING_STATUS_READY_FOR_PRINTING");
                    BusEvent busEvent = new BusEvent(PrintQueueDef.EVENT_SENDING_DONE);
                    busEvent.setData(true);
                    EventBusHelper.post(busEvent);
                    exit();
                } else if (progress.getStatus() == 1) {
                    Logger.d(TAG, "Image Sending: " + progress.getReason());
                    BusEvent busEvent = new BusEvent(PrintQueueDef.EVENT_SENDING_PROGRESS_UPDATE);
                    busEvent.setData(progress.getReason());
                    EventBusHelper.post(busEvent);
                } else if (progress.getStatus() == -1) {
                    Logger.verbose(TAG, "Image Sending ERROR: " + progress.getStatus());
                    BusEvent busEvent = new BusEvent(PrintQueueDef.EVENT_SENDING_DONE);
                    busEvent.setData(false);
                    EventBusHelper.post(busEvent);
                    exit();
                } else {
                    // Any other status is only logged, and the state keeps waiting for a further
                    // progress event.
                    Logger.d(TAG, "Image Sending Status: " + progress.getStatus());
                }
            }
        } else if (event.getCode() == 12547) {
            // For code 12547 the payload is cast to CancelImageSendingDone only to log its result.
            Logger.d(TAG, "EVENT_CANCEL_IMAGE_SENDING_DONE: "
                    + ((Messages.CancelImageSendingDone) event.getData()).getResult());
            // Posted before exit, so cancel-done is sent while the sending flag is still set.
            EventBusHelper.post(new BusEvent(PrintQueueDef.EVENT_CANCEL_PRINT_JOB_DONE));
            exit();
        } else {
            // Other codes are only logged, in hex.
            Logger.d(TAG, "Not handle: " + Integer.toHexString(event.getCode()));
        }
    }
}
