/*
 * Print-done state. enter and exit call super, so the instance is on the bus between them and
 * BaseState's error posting runs for each event. doWork, cancel and the event hook do nothing.
 */
package com.huawei.av80.printer_honor.queue.printjobstate;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;

public class PrintDoneState extends BaseState {

    private static final String TAG = "[PrintQueueDbg] PrintDoneState";

    public PrintDoneState() {
    }

    @Override
    public void enter() {
        super.enter();
        Logger.verbose(TAG, "enter()");
    }

    @Override
    public void exit() {
        super.exit();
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
        return PrintQueueDef.PRINT_QUEUE_STATE_PRINT_DONE;
    }
}
