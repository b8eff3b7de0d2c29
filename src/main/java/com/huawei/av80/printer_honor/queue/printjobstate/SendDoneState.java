package com.huawei.av80.printer_honor.queue.printjobstate;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;

/**
 * Holds after sending. It never registers on the bus, so onReceiveEvent is not reached. cancel()
 * only posts the cancel-done event.
 */
public class SendDoneState extends BaseState {

    private static final String TAG = "[PrintQueueDbg] SendDoneState";

    @Override
    public void enter() {
        Logger.verbose(TAG, "enter()");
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
    }

    @Override
    public void cancel() {
        EventBusHelper.post(new BusEvent(PrintQueueDef.EVENT_CANCEL_PRINT_JOB_DONE));
    }

    @Override
    public int getState() {
        return PrintQueueDef.PRINT_QUEUE_STATE_SEND_DONE;
    }
}
