/*
 * Holds the current job state and forwards start, doWork, cancel and exit to it. The first state
 * is IdleState when isBtcConnected() is true and OfflineState otherwise.
 */
package com.huawei.av80.printer_honor.queue.printjobstate;

import ability.AbilityInterface;

public class StateManager {

    private BaseState mBaseState;

    public StateManager() {
        if (AbilityInterface.getInstance().isBtcConnected()) {
            mBaseState = new IdleState();
        } else {
            mBaseState = new OfflineState();
        }
    }

    public void setState(BaseState state) {
        // Only swaps the reference: it calls neither exit on the old state nor enter on the new
        // one, so callers call start() themselves.
        mBaseState = state;
    }

    public void doWork() {
        mBaseState.doWork();
    }

    public int getCurrentState() {
        return mBaseState.getState();
    }

    public BaseState getCurrentStateInstance() {
        return mBaseState;
    }

    public void start() {
        mBaseState.enter();
    }

    public void cancel() {
        mBaseState.cancel();
    }

    public void exit() {
        mBaseState.exit();
    }
}
