/*
 * Base class for the print-queue job states. enter() registers the instance on the event bus and
 * exit() unregisters it, so a state gets BusEvents only between those calls, and only if a
 * subclass override calls super. onEvent handles every delivered event first. It may post
 * EVENT_PRINTER_ERROR with a result code, and then hands the event to onReceiveEvent, the hook
 * that subclasses override. Subclasses supply doWork, cancel and the constant returned by
 * getState.
 */
package com.huawei.av80.printer_honor.queue.printjobstate;

import ability.core.Messages;
import ability.core.AbilityMessage;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseState {

    private static final String TAG = "[PrintQueueDbg] BaseState";

    /**
     * Starts at 0. Only same-package classes can change it, through setCurrentNum. PrintingState
     * stores its 1-based copy number here.
     */
    private int mCurrentNum = 0;

    public void enter() {
        EventBusHelper.register(this);
    };

    public void exit() {
        EventBusHelper.unregister(this);
    };

    public abstract void doWork();

    public abstract void cancel();

    public abstract int getState();

    public int getCurrentNum() {
        return mCurrentNum;
    }

    void setCurrentNum(int num) {
        mCurrentNum = num;
    }

    // Reports new printer result codes to the queue before the state handles the event
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        // Only AbilityRequest payloads are inspected here. Any other payload goes straight to
        // onReceiveEvent.
        if (event.getData() instanceof AbilityMessage.AbilityRequest) {
            int msgId = ((AbilityMessage.AbilityRequest) event.getData()).getId();
            if (msgId == 12288) {
                int result = ((AbilityMessage.AbilityRequest) event.getData()).getResult();
                Logger.info(TAG, "result: " + result);
                Logger.info(TAG, "MsgId: " + Integer.toHexString(msgId));
                // For id 12288, an error is posted only when the result differs from the handler's
                // current error code and is not -31, so a repeated code is not re-posted. For
                // example, with current code -25 a result of -25 posts nothing, while a result of
                // -24 posts -24.
                if (result != PrintQueueHandler.getInstance().getCurrentErrorCode()
                        && result != -31) {
                    BusEvent e = new BusEvent(PrintQueueDef.EVENT_PRINTER_ERROR);
                    e.setData(result);
                    EventBusHelper.post(e);
                }
            } else if (msgId == 12545) {
                int result = ((AbilityMessage.AbilityRequest) event.getData()).getResult();
                Logger.info(TAG, "result: " + result);
                Logger.info(TAG, "MsgId: " + Integer.toHexString(msgId));
                // For id 12545, only -25 or -24 is posted as a new error. A result of 0 is posted
                // every time, even when it equals the current code, and all other values are
                // dropped.
                if (result != PrintQueueHandler.getInstance().getCurrentErrorCode()
                        && (result == -25 || result == -24)) {
                    BusEvent e = new BusEvent(PrintQueueDef.EVENT_PRINTER_ERROR);
                    e.setData(result);
                    EventBusHelper.post(e);
                } else if (result == 0) {
                    BusEvent e = new BusEvent(PrintQueueDef.EVENT_PRINTER_ERROR);
                    e.setData(result);
                    EventBusHelper.post(e);
                }
            } else if (msgId == 12801) {
                // For id 12801 the payload is read as a PrinterStatusRequest: the high value is
                // the print state and the low value is the device state.
                int printState = ((Messages.PrinterStatusRequest) event.getData()).getHigh();
                int deviceState = ((Messages.PrinterStatusRequest) event.getData()).getLow();
                Logger.info(TAG, "GET_PRINTER_STATUS printState " + printState);
                Logger.info(TAG, "GET_PRINTER_STATUS deviceState " + deviceState);
                // Device state 10 returns early, so onReceiveEvent is not called for this event.
                if(deviceState == 10) {
                    Logger.info(TAG, "Printer is in direct share busy status");
                    return;
                } else {
                    if (printState != PrintQueueHandler.getInstance().getCurrentErrorCode()
                            && printState != -31) {
                        BusEvent e = new BusEvent(PrintQueueDef.EVENT_PRINTER_ERROR);
                        e.setData(printState);
                        EventBusHelper.post(e);
                    }
                }
            }
        }
        // Reached for every event except the device-state-10 status event above.
        this.onReceiveEvent(event);
    }

    /**
     * The default hook does nothing.
     */
    protected void onReceiveEvent(BusEvent event) {
    };
}
