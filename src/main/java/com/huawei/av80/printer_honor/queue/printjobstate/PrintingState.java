/*
 * Prints one queue item for a given number of copies. A PrintImageDone event (code 12545) with
 * result -25 or accepted true clears the printing flags and asks for printer status. A
 * not-accepted result counts one copy and either ends the job or waits, then asks for status
 * again. A status reply (code 12801) with print state 0 calls startPrint, which updates the copy
 * number and sends a PrintImageResponse for the item index. While PrintQueueHandler's OTA flag is
 * set, status checks are deferred by RETRY_DELAY_MS. exit() deletes the item's image file once no
 * copies remain.
 */
package com.huawei.av80.printer_honor.queue.printjobstate;

import ability.AbilityInterface;
import ability.core.Messages;

import android.os.Handler;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.queue.PrintQueueItem;

import java.io.File;

public class PrintingState extends BaseState {
    private static final String TAG = "[PrintQueueDbg] PrintingState";
    private PrintQueueItem mPrintQueueItem;
    /**
     * Copies still to print. It is decremented once for each not-accepted PrintImageDone.
     */
    private int mRepeatNum;
    /**
     * Fixed copy count from the constructor, used to derive the current copy number.
     */
    private int mTotalNum;
    /**
     * Set when this state sends a status request and cleared by the first status reply, so status
     * events it did not ask for are ignored.
     */
    private boolean mNeedhandle = false;


    public PrintingState (PrintQueueItem item, int repeatNum) {
        mPrintQueueItem = item;
        mRepeatNum = repeatNum;
        mTotalNum = mRepeatNum;
    }

    @Override
    public void enter() {
        super.enter();
        Logger.d(TAG, "enter()");
        // Posts EVENT_PRINTING_NEXT with current num = total - remaining + 1. For example, 3
        // copies gives 1 on entry.
        updateCurrentNum();
    }

    @Override
    public void exit() {
        super.exit();
        Logger.d(TAG, "exit()");
        deleteImage();
    }

    @Override
    public void doWork() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public int getState() {
        return PrintQueueDef.PRINT_QUEUE_STATE_PRINTING;
    }

    private void deleteImage() {
        // The file is deleted only when no copies remain, so an exit with copies still pending
        // keeps the image.
        if (mRepeatNum <= 0) {
            if (new File(mPrintQueueItem.getPath()).delete()) {
                Logger.d(TAG, "Delete temp image done.");
            }
           }
    }

    private void startPrint() {
        // With 3 total and mRepeatNum at 2 after one copy, the current num becomes 2.
        updateCurrentNum();
        PrintQueueHandler.getInstance().setIsPrinting(true);
        PrintQueueHandler.getInstance().setPrintingFlag(true);
        PrintQueueHandler.getInstance().startSendNext();
        // The request for this item index is sent after both printing flags are set.
        AbilityInterface.getInstance().sendEvent(new Messages.PrintImageResponse(mPrintQueueItem.getIndex()));
    }

    private void checkPrinterStatus() {
        mNeedhandle = true;
        Messages.PrinterStatusResponse event = new Messages.PrinterStatusResponse();
        event.setEnabled(true);
        AbilityInterface.getInstance().sendEvent(event);
    }

    private void doCheckPrinterStatus() {
        Logger.info(TAG, "doCheckPrinterStatus " + PrintQueueHandler.getInstance().isOtaFlag());
        // While the OTA flag is set, no status request is sent; the check repeats every
        // RETRY_DELAY_MS until the flag clears.
        if (PrintQueueHandler.getInstance().isOtaFlag()) {
            retry();
        } else {
            checkPrinterStatus();
        }
    }

    private void retry() {
        // new Handler() binds to the calling thread's Looper. Calls come from the main-thread
        // event path or from an earlier callback on it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                doCheckPrinterStatus();
            }
        }, PrintQueueDef.RETRY_DELAY_MS);
    }

    private void printNextWorkaround() {
        // Between copies it waits a fixed 5000 ms, then requests status directly, without the OTA
        // check made by doCheckPrinterStatus.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                checkPrinterStatus();
            }

        }, 5000L);
    }

    private void updateCurrentNum() {
        setCurrentNum(mTotalNum - mRepeatNum + 1);
        EventBusHelper.post(new BusEvent(PrintQueueDef.EVENT_PRINTING_NEXT));
    }

    @Override
    protected void onReceiveEvent(BusEvent event) {
        switch (event.getCode()) {
        case 12545:
            Messages.PrintImageDone result = (Messages.PrintImageDone)event.getData();
            int apiResult = result.getResult();
            Logger.d(TAG,
                    "EVENT_PRINT_IMAGE_DONE: " + apiResult + " " + result.isAccepted());
            // A -25 result clears the flags and rechecks status without counting a copy.
            if (apiResult == -25) {
                Logger.d(TAG, "RESULT_GET_PAPER_ERROR");
                PrintQueueHandler.getInstance().setIsPrinting(false);
                PrintQueueHandler.getInstance().setPrintingFlag(false);
                doCheckPrinterStatus();
            } else {
                // Accepted is handled like -25: no copy is counted and status is checked again.
                if (result.isAccepted()) {
                    PrintQueueHandler.getInstance().setIsPrinting(false);
                    PrintQueueHandler.getInstance().setPrintingFlag(false);
                    doCheckPrinterStatus();
                } else {
                     PrintQueueHandler.getInstance().setIsPrinting(true);
                     PrintQueueHandler.getInstance().setPrintingFlag(true);
                     // A not-accepted result counts as one finished copy. For example, 2 remaining
                     // becomes 1, and the next copy follows the status reply.
                     mRepeatNum--;
                     Logger.d(TAG, "Remain: " + mRepeatNum);
                     // On the last copy it posts EVENT_PRINT_JOB_DONE with true and exits. exit
                     // unregisters the state and, since mRepeatNum is 0, deletes the image.
                     if (mRepeatNum == 0) {
                         PrintQueueHandler.getInstance().setPrintingFlag(false);
                         BusEvent e = new BusEvent(PrintQueueDef.EVENT_PRINT_JOB_DONE);
                         e.setData(true);
                         EventBusHelper.post(e);
                         exit();
                     } else {
                         if (PrintQueueHandler.getInstance().isOtaFlag()) { //Insert a OTA, go to doCheckPrinterStatus directly.
                             PrintQueueHandler.getInstance().setPrintingFlag(false);
                             doCheckPrinterStatus();
                         } else {
                             printNextWorkaround();
                         }
                    }
                }
            }
            break;

        case 12801:
            // Only a reply to a request sent by this state is handled.
            if (mNeedhandle) {
                int printState = ((Messages.PrinterStatusRequest) event.getData()).getHigh();
                int deviceState = ((Messages.PrinterStatusRequest) event.getData()).getLow();
                Logger.info(TAG, "GET_PRINTER_STATUS printState " + printState);
                Logger.info(TAG, "GET_PRINTER_STATUS deviceState " + deviceState);
                // Cleared before branching, so a later status event without a new request is
                // ignored.
                mNeedhandle = false;
                if(deviceState == 10) {
                    Logger.info(TAG, "Printer is in direct share busy status");
                    doCheckPrinterStatus();
                } else {
                    switch (printState) {
                    // Print state 0 starts the next copy. Any other value clears the printing flag
                    // and checks again.
                    case 0:
                        PrintQueueHandler.getInstance().setPrintingFlag(true);
                        startPrint();
                        break;
                    default:
                        PrintQueueHandler.getInstance().setPrintingFlag(false);
                        doCheckPrinterStatus();
                        break;
                    }
                }
            }
            break;
        }
      }
    }
