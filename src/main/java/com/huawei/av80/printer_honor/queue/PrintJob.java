/*
 * Holds one print request: its image paths wrapped as queue items, a type, a copy count and a
 * unique ID, plus a StateManager that drives the job through idle, send, print and offline phases.
 * Callers move the job forward with the transitionTo methods, each of which installs a fresh state
 * object and, except for idle, starts it; getState reports the manager's current state code. The
 * copy counts are tied to the printing state: updateRemainNum subtracts the state's progress from
 * the total, and updateTotalNumber shrinks the total to what remains so a restarted job prints
 * only the leftover copies.
 */
package com.huawei.av80.printer_honor.queue;

import android.util.Log;

import com.huawei.av80.printer_honor.queue.printjobstate.IdleState;
import com.huawei.av80.printer_honor.queue.printjobstate.OfflineState;
import com.huawei.av80.printer_honor.queue.printjobstate.PrintingState;
import com.huawei.av80.printer_honor.queue.printjobstate.SendDoneState;
import com.huawei.av80.printer_honor.queue.printjobstate.SendingState;
import com.huawei.av80.printer_honor.queue.printjobstate.StateManager;
import com.huawei.av80.printer_honor.queue.printjobstate.WaitPrintState;
import com.huawei.av80.printer_honor.queue.printjobstate.WaitSendState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 打印任务类对象,因包含逻辑处理信息所以单独建类
 */

public class PrintJob {
    private int mType;
    private int mRepeatNum;
    private int mRemainNum;
    /**
     * Built once in the constructor; the send, wait-print and printing states all work on only its
     * first item, so a job needs at least one path or get(0) throws.
     */
    private List<PrintQueueItem> mImageList;
    private StateManager mStateManager;
    /**
     * Random ID handed to the wait-print state and matched by the queue's cancel path to find this
     * job.
     */
    private String mUuid;
    /**
     * Set only by transitionToOfflineState; lets the queue restart jobs put offline by OTA while
     * leaving those put offline by a disconnect.
     */
    private boolean mOfflineByOta = false;

    public PrintJob(ArrayList<String> assetFile, @PrintQueueDef.PrintQueueType int type, int repeatNum) {
        this.mType = type;
        this.mRepeatNum = repeatNum;
        this.mRemainNum = repeatNum;
        generatePrintQueueItem(assetFile);
        mStateManager = new StateManager();
        mUuid = UUID.randomUUID().toString();
        Log.e("PrintJob", "UUID: " + mUuid);
    }

    public void updateTotalNumber(){
        // Example: total 5 with two printed gives remain 3 after updateRemainNum, so this sets the
        // total to 3 and transitionToPrintingState later hands 3 to the new printing state.
        mRepeatNum = mRemainNum;
    }
    private void generatePrintQueueItem(ArrayList<String> assetFile) {
        mImageList = new ArrayList<>();
        for (String path : assetFile) {
            mImageList.add(new PrintQueueItem(path, 0));
        }
    }

    public boolean isOfflineByOta() {
        return mOfflineByOta;
    }

    public String getUuid() {
        return mUuid;
    }

    public int getType() {
        return mType;
    }

    public int getRepeatNum() {
        return mRepeatNum;
    }

    public int getCurrentNum() {
        return mStateManager.getCurrentStateInstance().getCurrentNum();
    }

    public void updateRemainNum() {
        // Reads progress from whatever state is current, so call it while the job is printing; the
        // result is stored, not recomputed on each read.
        mRemainNum = mRepeatNum - mStateManager.getCurrentStateInstance().getCurrentNum();
        Log.e("PrintJob", "mRemainNum: " + mRemainNum);
    }

    public int getRemainNum() {
        return mRemainNum;
    }

    public List<PrintQueueItem> getImageList() {
        return mImageList;
    }

    public int getState() {
        return mStateManager.getCurrentState();
    }

    public void execute() {
        mStateManager.start();
    }

    public void exit() {
        mStateManager.exit();
    }

    public void cancel() {
        mStateManager.cancel();
    }

    public void doWork() {
        mStateManager.doWork();
    }

    public void transitionToIdleState() {
        // Unlike the other transitions, the idle state is not started.
        mStateManager.setState(new IdleState());
    }

    public void transitionToWaitSendState() {
        mStateManager.setState(new WaitSendState(mImageList.get(0)));
        mStateManager.start();
    }

    public void transitionToSendingState() {
        mStateManager.setState(new SendingState());
        mStateManager.start();
    }

    public void transitionToSendDoneState() {
        mStateManager.setState(new SendDoneState());
        mStateManager.start();
    }

    public void transitionToWaitPrintState() {
        mStateManager.setState(new WaitPrintState(mImageList.get(0), getUuid()));
        mStateManager.start();
    }

    public void transitionToPrintingState() {
        mStateManager.setState(new PrintingState(mImageList.get(0), mRepeatNum));
        mStateManager.start();
    }

    public void transitionToOfflineState(boolean byOta) {
        mOfflineByOta = byOta;
        // Exits the current state before replacing it, so the old state's exit work runs even when
        // the caller did not call exit first.
        mStateManager.exit();
        mStateManager.setState(new OfflineState());
        mStateManager.start();
    }
}
