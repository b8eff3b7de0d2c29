/*
 * Waits until the printer can take an item, then asks it to print. enter registers the state and
 * runs doWork. doWork defers by RETRY_DELAY_MS while the OTA flag is set or the queue is paused
 * for deleting this uuid; otherwise it requests printer status. A reply with print state 0 calls
 * startPrint; any other reply retries after the delay.
 */
package com.huawei.av80.printer_honor.queue.printjobstate;

import android.os.Handler;

import ability.AbilityInterface;
import ability.core.Messages;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.queue.PrintQueueItem;

public class WaitPrintState extends BaseState {

    private static final String TAG = "[PrintQueueDbg] WaitPrintState";

    private PrintQueueItem mPrintQueueItem;
    /**
     * Compared with the handler's delete-pause item to tell whether the pause applies to this job.
     */
    private String mUuid;
    private boolean mNeedhandle = false;
    /**
     * Holds the Handler from the latest retry. It is null until the first retry, and each retry
     * replaces it.
     */
    private Handler retryHandler = null;

    public WaitPrintState(PrintQueueItem item, String uuid) {
        mPrintQueueItem = item;
        mUuid = uuid;
    }

    private void startPrint() {
        PrintQueueHandler.getInstance().setIsPrinting(true);
        PrintQueueHandler.getInstance().setPrintingFlag(true);
        // The done event is posted and the print request sent before exit() unregisters the state,
        // so no later status reply reaches it.
        BusEvent e = new BusEvent(PrintQueueDef.EVENT_WAIT_PRINT_DONE);
        e.setData(true);
        EventBusHelper.post(e);
        AbilityInterface.getInstance().sendEvent(
                new Messages.PrintImageResponse(mPrintQueueItem.getIndex()));
        exit();
    }

    private void checkPrinterStatus() {
        mNeedhandle = true;
        Messages.PrinterStatusResponse event = new Messages.PrinterStatusResponse();
        event.setEnabled(true);
        AbilityInterface.getInstance().sendEvent(event);
    }

    @Override
    public void enter() {
        super.enter();
        Logger.d(TAG, "enter()");
        doWork();
    }

    @Override
    public void exit() {
        super.exit();
        Logger.d(TAG, "exit()");
        // A retry still waiting would ask for status again for a state that has ended.
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
    }

    private boolean isDeletePause() {
        // Both conditions must hold. getDeletePauseItem() is only called when the pause flag is
        // set, and its value must then be non-null for equals.
        if ((PrintQueueHandler.getInstance().isDeletePause()
                && (PrintQueueHandler.getInstance().getDeletePauseItem().equals(mUuid)))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doWork() {
        if (PrintQueueHandler.getInstance().isOtaFlag() || isDeletePause()) {
            retry();
        } else {
            checkPrinterStatus();
        }
    }

    @Override
    public int getState() {
        return PrintQueueDef.PRINT_QUEUE_STATE_WAIT_PRINT;
    }

    @Override
    public void cancel() {
        // Unregisters first, so this instance is off the bus before the cancel-done event is
        // delivered.
        exit();
        EventBusHelper.post(new BusEvent(PrintQueueDef.EVENT_CANCEL_PRINT_JOB_DONE));
    }

    private void retry() {
        // The Handler is created on the calling thread's Looper, which is the main thread for
        // event-driven calls.
        retryHandler = new Handler();
        retryHandler.postDelayed(new Runnable() {
            public void run() {
                // Re-runs the full check, so OTA and delete-pause are tested again after each
                // delay.
                doWork();
            }

        }, PrintQueueDef.RETRY_DELAY_MS);
    }

    @Override
    protected void onReceiveEvent(BusEvent event) {
        switch (event.getCode()) {
        case 12801:
            // Only a reply to this state's own request is handled.
            if (mNeedhandle) {
                int printState = ((Messages.PrinterStatusRequest) event.getData()).getHigh();
                int deviceState = ((Messages.PrinterStatusRequest) event.getData()).getLow();
                Logger.info(TAG, "GET_PRINTER_STATUS printState " + printState);
                Logger.info(TAG, "GET_PRINTER_STATUS deviceState " + deviceState);
                // Cleared first, so later status events without a new request are ignored.
                mNeedhandle = false;
                if(deviceState == 10) {
                    Logger.info(TAG, "Printer is in direct share busy status");
                    retry();
                } else {
                    switch (printState) {
                    case 0:
                        // Print state 0 moves to printing and ends this state. Any other value
                        // retries after RETRY_DELAY_MS.
                        startPrint();
                        break;
                    default:
                        retry();
                        break;
                    }
                }
            }
            break;
        }
      }
    }
