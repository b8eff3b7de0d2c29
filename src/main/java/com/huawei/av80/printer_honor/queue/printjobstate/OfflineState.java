/*
 * State chosen by StateManager when isBtcConnected() is false. enter and exit only log and do not
 * call super, so it stays off the bus, and doWork and cancel do nothing.
 */
package com.huawei.av80.printer_honor.queue.printjobstate;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;

public class OfflineState extends BaseState {

    private static final String TAG = "[PrintQueueDbg] OfflineState";

    @Override
    public void enter() {
        Logger.verbose(TAG, "enter()");
    }

    @Override
    public void exit() {
        Logger.verbose(TAG, "exit()");
    }

    @Override
    public void doWork() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public int getState() {
        return PrintQueueDef.PRINT_QUEUE_STATE_OFFLINE;
    }

}
