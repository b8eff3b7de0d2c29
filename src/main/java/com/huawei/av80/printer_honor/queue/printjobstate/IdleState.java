/*
 * Idle state. enter() logs and runs doWork(), which only calls the overridden exit(), and exit()
 * only logs. Neither enter() nor exit() calls super, so this instance never registers on the bus
 * and its onReceiveEvent is not reached.
 */
package com.huawei.av80.printer_honor.queue.printjobstate;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;

public class IdleState extends BaseState {

    private static final String TAG = "[PrintQueueDbg] IdleState";

    @Override
    public void enter() {
        Logger.verbose(TAG, "enter()");
        doWork();
    }

    @Override
    public void exit() {
        Logger.verbose(TAG, "exit()");
    }

    @Override
    protected void onReceiveEvent(BusEvent event) {
        super.onReceiveEvent(event);
    }

    @Override
    public void doWork() {
        exit();
    }

    @Override
    public void cancel() {
        // Cancelling while idle only posts the cancel-done event. Nothing is sent to the printer.
        EventBusHelper.post(new BusEvent(PrintQueueDef.EVENT_CANCEL_PRINT_JOB_DONE));
    }

    @Override
    public int getState() {
        return PrintQueueDef.PRINT_QUEUE_STATE_IDLE;
    }
}
