/*
 * Runs the print queue as a process-wide singleton: a synchronized list of PrintJob objects, kept
 * with offline jobs after the others, that is saved as JSON after changes. Scheduling runs as
 * messages on a background HandlerThread, which pick the next idle job to send or the next sent
 * job to print, while bus events arriving on the main thread move jobs through sending, printing,
 * completion, cancellation and offline states and schedule those messages again. Two strategies,
 * chosen from firmware versions, decide whether sending may overlap with printing. It also tracks
 * the printer's error code and pushes it, and a queue-full error, to PrintQueueManager.
 */
package com.huawei.av80.printer_honor.queue;

import static com.huawei.av80.printer_honor.queue.PrintQueueDef.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.google.gson.Gson;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.ui.printqueue.PrintQueueManager;

import ability.AbilityInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 打印主类
 */
public class PrintQueueHandler {
    private static final String TAG = "[PrintQueueDbg] PrintQueueHandler";
    /**
     * Message codes handled only by the background handler; they are separate from the bus event
     * codes.
     */
    private static final int MSG_START_SEND_NEXT = 0x1001;
    private static final int MSG_START_PRINT_NEXT = 0x1002;

    /**
     * Built eagerly on class load; the constructor starts the background thread and registers for
     * bus events, but setApplication must still be called before anything that saves the queue,
     * since updatePreferenceData uses mApplication.
     */
    private static final PrintQueueHandler ourInstance = new PrintQueueHandler();
    private List<PrintJob> mPrintJobQueue;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Application mApplication;
    private UpdateProgressListener mUpdateProgressListener;
    private int mCurrentErrorCode;
    /**
     * Read only by canStartSend under the new strategy; starts true and is set true again on
     * disconnect.
     */
    private boolean isPrinting;
    private boolean isDeletePause;
    private String deletePauseItem;
    private boolean printingFlag;//是否在打印
    private boolean sendingFlag;//是否在发送
    private boolean otaFlag;//是否在ota

    public static PrintQueueHandler getInstance() {
        return ourInstance;
    }

    private PrintQueueHandler() {
        mCurrentErrorCode = 0;
        isPrinting = true;
        isDeletePause = false;
        deletePauseItem = "";
        printingFlag = false;
        sendingFlag = false;
        otaFlag = false;
        mPrintJobQueue = Collections.synchronizedList(new ArrayList<PrintJob>());
        mHandlerThread = null;
        mHandler = null;
        createHandlerThread();
        EventBusHelper.register(this);
    }

    public void setApplication(Application application) {
        mApplication = application;
    }

    /**
     * Messages run on PrintScheduleHandlerThread, while onEvent runs on the main thread, and both
     * touch mPrintJobQueue; the messages walk it holding its lock, which its changes also take.
     */
    private void sendMsg(int code, long delay) {
        Message message = new Message();
        message.what = code;
        mHandler.sendMessageDelayed(message, delay);
    }

    public PrintJob getPrintJob(int index) {
        return mPrintJobQueue.get(index);
    }

    public int getPrintJobCount() {
        return mPrintJobQueue.size();
    }

    /**
     * Resets the job to idle and reinserts it just before the first remaining offline job, or at
     * the end if none. Example: [A printing, B offline, C offline] with position 2 removes C,
     * finds B at 1 and gives [A, C, B], so C is picked for sending before B.
     */
    private void restartOfflineItem(int position) {
        PrintJob printJob = mPrintJobQueue.get(position);
        printJob.transitionToIdleState();//状态复位
        mPrintJobQueue.remove(position);//删除
        for (int index = 0; index < mPrintJobQueue.size(); index++) {
            if (mPrintJobQueue.get(index).getState() == PRINT_QUEUE_STATE_OFFLINE) {
                mPrintJobQueue.add(index, printJob);
                return;
            }
        }
        mPrintJobQueue.add(printJob);
    }

    /**
     * Jobs beyond QUEUE_MAX are dropped without notice. The queue-full status is set when the 15th
     * job is about to be added, and cleared by releaseQueueFullError on cancel or completion.
     */
    public void addPrintItem(PrintJob printJob) {
        if (mPrintJobQueue.size() < QUEUE_MAX) {
            if (mPrintJobQueue.size() == QUEUE_MAX -1) {
                PrintQueueManager.getInstance().setPrinterStatus(ERROR_QUEUE_FULL);
            }
            //非离线任务插入到第一个离线任务之前
            if(printJob.getState() != PRINT_QUEUE_STATE_OFFLINE) {
                int firstOfflinePosition = -1;
                for (int i = 0; i < mPrintJobQueue.size(); i++) {
                    if (mPrintJobQueue.get(i).getState() == PRINT_QUEUE_STATE_OFFLINE) {
                        firstOfflinePosition = i;
                        break;
                    }
                }
                if(firstOfflinePosition > -1){
                    mPrintJobQueue.add(firstOfflinePosition, printJob);
                }else{
                    mPrintJobQueue.add(printJob);
                }
            }else{
                mPrintJobQueue.add(printJob);
            }

            updatePreferenceData();
            // Sending is scheduled only while the printer link is up; otherwise the job waits for
            // a later send-next message such as from a retry, cancelOta or startSendNext.
            if (AbilityInterface.getInstance().isBtcConnected()) {
                sendMsg(MSG_START_SEND_NEXT, 500);
            }
        }
    }

    /**
     * Clears the status only if it is the queue-full error, so a printer error reported meanwhile
     * is kept.
     */
    private void releaseQueueFullError() {
        if (PrintQueueManager.getInstance().getPrinterStatus() == ERROR_QUEUE_FULL) {
            PrintQueueManager.getInstance().setPrinterStatus(0);
        }
    }

    private void updatePreferenceData() {
        // Stores the whole queue as JSON under key PrintQueue in a private preferences file named
        // after the package; commit writes synchronously on the calling thread.
        SharedPreferences sharedPrefs = mApplication.getSharedPreferences(mApplication.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String jsonString = new Gson().toJson(mPrintJobQueue);
        editor.putString("PrintQueue", jsonString);
        editor.commit();
    }

    /**
     * 从打印队列移除
     */
    private void cancelPrintItem(String uuid) {
        if (!mPrintJobQueue.isEmpty()) {
            int position = -1;
            // The loop does not stop at a match, so with duplicate IDs the last one is taken; an
            // unknown ID returns without changes.
            for (int index = 0; index < mPrintJobQueue.size(); index++) {
                if (mPrintJobQueue.get(index).getUuid().equals(uuid)) {
                    position = index;
                }
            }
            if (position == -1) {
                return;
            }
            // The job's state is cancelled before the job leaves the list.
            mPrintJobQueue.get(position).cancel();
            mPrintJobQueue.remove(position);
            updatePreferenceData();
            releaseQueueFullError();
            EventBusHelper.post(new BusEvent(5704));
            if (AbilityInterface.getInstance().isBtcConnected() && mPrintJobQueue.size() > 0) {
                sendMsg(MSG_START_SEND_NEXT, 500);
            }
            // An empty queue clears printer status and the stored error code to 0, which also clears
            // the queue-full error, and resets the sending, printing and OTA flags.
            if (mPrintJobQueue.size() == 0) {
                Logger.log(TAG, "setError(AbilityBTCMsg.RESULT_OK)");
                PrintQueueManager.getInstance().setPrinterStatus(0);
                mCurrentErrorCode = 0;
                resetFlag();
            }
        }
    }

    public void setDeletePause(boolean state) {
        isDeletePause = state;
    }

    public boolean isDeletePause() {
        return isDeletePause;
    }

    public String getDeletePauseItem() {
        return deletePauseItem;
    }

    public void setDeletePauseItem(String uuid) {
        deletePauseItem = uuid;
    }

    public void setIsPrinting(boolean isPrinting) {
        this.isPrinting = isPrinting;
    }

    //使用旧策略
    private boolean canStartSendOld() {
        if (mPrintJobQueue.size() == 0) {
            return false;
        } else {
            // Only the head job can qualify, so jobs send strictly one at a time in queue order.
            if (mPrintJobQueue.get(0).getState() == PRINT_QUEUE_STATE_IDLE) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * New strategy: a lone job may always send. Otherwise a send is allowed only when no job is in
     * WAIT_SEND, SENDING, SEND_DONE or WAIT_PRINT and isPrinting is true, so one job can send
     * while another is PRINTING.
     */
    private boolean canStartSend() {
        // A single job passes regardless of state; the caller has already checked it is idle.
        // Example: [A printing, B idle] with isPrinting true counts zero busy jobs and lets B send
        // while A prints.
        if (mPrintJobQueue.size() == 1) {
            return true;
        } else {
            int waitSendCount = 0;//等待发送的个数
            int sendingCount = 0;
            int waitPrintCount = 0;
            int sendDoneCount = 0;
            for (PrintJob item : mPrintJobQueue) {
                if (item.getState() == PRINT_QUEUE_STATE_WAIT_SEND) {
                    waitSendCount++;
                }else if(item.getState() == PRINT_QUEUE_STATE_SENDING){
                    sendingCount++;
                }else if(item.getState() == PRINT_QUEUE_STATE_WAIT_PRINT){
                    waitPrintCount++;
                }else if(item.getState() == PRINT_QUEUE_STATE_SEND_DONE) {
                    sendDoneCount++;
                }
            }
            if (waitSendCount + waitPrintCount + sendingCount+sendDoneCount == 0 && isPrinting == true) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean canStartPrint() {
        // Only one job may print at a time; an empty queue cannot start printing.
        if (!mPrintJobQueue.isEmpty()) {
            for (PrintJob item : mPrintJobQueue) {
                if (item.getState() == PRINT_QUEUE_STATE_PRINTING) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Offline jobs alone do not count as pending work, so an all-offline queue reports idle.
     */
    public boolean isPrintQueueIdle() {
        if (mPrintJobQueue.size() == 0) {
            return true;
        } else {
            for (PrintJob item : mPrintJobQueue) {
                if (item.getState() != PRINT_QUEUE_STATE_OFFLINE) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 当软硬件都大于0069使用新策略
     */
    private boolean useNewStrategy() {
        // Both version strings are upper-cased and compared as strings, character by character,
        // and each must be strictly greater than the threshold; the comparison is not numeric.
        return DeviceInfoStore.getInstance().getFirmwareVersion().toUpperCase().compareTo("00.6900") > 0
                && DeviceInfoStore.getInstance().getSecondModuleVersion().toUpperCase().compareTo("00.6900") > 0;
    }

    /**
     * 创建线程
     */
    private void createHandlerThread() {
        mHandlerThread = new HandlerThread("PrintScheduleHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Starts at most one job per message: the first idle job for which the
                    // strategy check passes. The check looks at the whole queue rather than at
                    // this job, so it gives the same answer for every idle job in one scan.
                    case MSG_START_SEND_NEXT: synchronized (mPrintJobQueue) {
                        Logger.log(TAG, "MSG_START_SEND_NEXT");
                        for (int index = 0; index < mPrintJobQueue.size(); index++) {
                            if (mPrintJobQueue.get(index).getState() == PRINT_QUEUE_STATE_IDLE) {
                                boolean canStartSend = useNewStrategy() ? canStartSend() : canStartSendOld();
                                if (canStartSend) {
                                    Logger.log(TAG, "Start sent index: " + mPrintJobQueue.get(index).getImageList().get(0).getIndex());
                                    mPrintJobQueue.get(index).transitionToWaitSendState();
                                    break;
                                }
                            }
                        }
                    }
                    break;
                    case MSG_START_PRINT_NEXT: synchronized (mPrintJobQueue) {
                        Logger.log(TAG, "MSG_START_PRINT_NEXT");
                        for (int index = 0; index < mPrintJobQueue.size(); index++) {
                            // The first job in SEND_DONE moves to WAIT_PRINT only when no job is
                            // printing; the index posted with event 39221 is that job's position.
                            if (mPrintJobQueue.get(index).getState() == PRINT_QUEUE_STATE_SEND_DONE && canStartPrint()) {
                                Logger.log(TAG, "Start print index: " + mPrintJobQueue.get(index).getImageList().get(0).getIndex());
                                mPrintJobQueue.get(index).transitionToWaitPrintState();
                                // 通知界面更新该任务的进度
                                BusEvent busEvent = new BusEvent(39221);
                                busEvent.setData(index);
                                EventBusHelper.post(busEvent);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent busEvent) {
        switch (busEvent.getCode()) {
            // 蓝牙断开
            case 328: {
                // Every job is stopped, its total cut to the copies still owed, and put offline
                // with the non-OTA flag; jobs with nothing left are then removed, the queue is
                // saved and printer status and error code go back to 0.
                PrintQueueHandler.getInstance().setIsPrinting(true);
                resetFlag();
                ArrayList<PrintJob> cacheList = new ArrayList<>();
                for (PrintJob printJob : mPrintJobQueue) {
                    printJob.exit();
                    printJob.updateTotalNumber();
                    printJob.transitionToOfflineState(false);
                    // Remain is what updateRemainNum last stored, so a job that finished all
                    // copies shows 0 here.
                    if(printJob.getRemainNum() == 0){   // 已打印完的任务在这里删除
                        cacheList.add(printJob);
                    }
                }
                if(cacheList.size() > 0){
                    mPrintJobQueue.removeAll(cacheList);
                }
                updatePreferenceData();
                PrintQueueManager.getInstance().setPrinterStatus(0);
                mCurrentErrorCode = 0;
                EventBusHelper.post(new BusEvent(5704));
            }
            break;
            // 重试离线的打印任务
            case 34661: {
                if (AbilityInterface.getInstance().isBtcConnected()) {
                    // The event data is the queue position of the offline job; retry happens only
                    // while connected, and sending is scheduled after RETRY_DELAY_MS.
                    restartOfflineItem((int) busEvent.getData());
                    EventBusHelper.post(new BusEvent(5704));
                    sendMsg(MSG_START_SEND_NEXT, PrintQueueDef.RETRY_DELAY_MS);
                }
            }
            break;
            // 取消打印任务
            case 34952: {
                cancelPrintItem((String) busEvent.getData());
            }
            break;
            //蓝牙全部发送完毕 后面带发送结果
            case PrintQueueDef.EVENT_WAIT_SEND_DONE: {
                Logger.log(TAG, "PrintQueueDef.EVENT_WAIT_SEND_DONE " + (boolean) busEvent.getData());
                // On a false result nothing changes and the job stays in WAIT_SEND.
                if ((boolean) busEvent.getData()) {
                    for (int index = 0; index < mPrintJobQueue.size(); index++) {
                        if (mPrintJobQueue.get(index).getState() == PRINT_QUEUE_STATE_WAIT_SEND) {
                            // Each of these progress events moves only the first job found in the
                            // matching state and posts its index with event 39221.
                            mPrintJobQueue.get(index).transitionToSendingState();
                            BusEvent sendingEvent = new BusEvent(39221);
                            sendingEvent.setData(index);
                            EventBusHelper.post(sendingEvent);
                            break;
                        }
                    }
                }
            }
            break;
            //更新进度条
            case PrintQueueDef.EVENT_SENDING_PROGRESS_UPDATE: {
                // setUpdateProgress must be called before sending starts, since the listener is
                // invoked directly.
                mUpdateProgressListener.update((int) busEvent.getData());
            }
            break;
            //单个任务发送完毕
            case PrintQueueDef.EVENT_SENDING_DONE: {
                Logger.log(TAG, "PrintQueueDef.EVENT_SENDING_DONE " + (boolean) busEvent.getData());
                for (int index = 0; index < mPrintJobQueue.size(); index++) {
                    if (mPrintJobQueue.get(index).getState() == PRINT_QUEUE_STATE_SENDING) {
                        mPrintJobQueue.get(index).transitionToSendDoneState();
                        BusEvent sendingEvent = new BusEvent(39221);
                        sendingEvent.setData(index);
                        EventBusHelper.post(sendingEvent);
                        // Printing is scheduled right away; MSG_START_PRINT_NEXT still holds back
                        // if another job is printing.
                        sendMsg(MSG_START_PRINT_NEXT, 0);
                        break;
                    }
                }
            }
            break;
            //等待打印状态
            case PrintQueueDef.EVENT_WAIT_PRINT_DONE: {
                Logger.log(TAG, "PrintQueueDef.EVENT_WAIT_PRINT_DONE " + (boolean) busEvent.getData());
                for (int index = 0; index < mPrintJobQueue.size(); index++) {
                    if (mPrintJobQueue.get(index).getState() == PRINT_QUEUE_STATE_WAIT_PRINT) {
                        mPrintJobQueue.get(index).transitionToPrintingState();
                        BusEvent printEvent = new BusEvent(39221);
                        printEvent.setData(index);
                        EventBusHelper.post(printEvent);
                        break;
                    }
                }
                // Under the new strategy the next send is scheduled once a job starts printing, so
                // upload overlaps with printing; the old strategy waits for the job to finish.
                if(useNewStrategy()) {
                    sendMsg(MSG_START_SEND_NEXT, PrintQueueDef.RETRY_DELAY_MS);
                }
            }
            break;
            // 更新打印进度
            case PrintQueueDef.EVENT_PRINTING_NEXT: {
                for (int index = 0; index < mPrintJobQueue.size(); index++) {
                    if (mPrintJobQueue.get(index).getState() == PRINT_QUEUE_STATE_PRINTING) {
                        mPrintJobQueue.get(index).updateRemainNum();
                        BusEvent printingEvent = new BusEvent(39221);
                        printingEvent.setData(index);
                        EventBusHelper.post(printingEvent);
                        break;
                    }
                }
                // Saved on every progress tick so stored copy counts follow printing.
                updatePreferenceData();
            }
            break;
            // 单个任务打印完毕
            case PrintQueueDef.EVENT_PRINT_JOB_DONE: {
                releaseQueueFullError();
                // Removes the head job, so the finished job must be at index 0. Under the new
                // strategy a waiting sent job gets the printer after 5000 ms; under the old one
                // the next send begins only now.
                mPrintJobQueue.remove(0);
                EventBusHelper.post(new BusEvent(5704));
                updatePreferenceData();
                if(useNewStrategy()) {
                    sendMsg(MSG_START_PRINT_NEXT, 5000);
                }else{
                    sendMsg(MSG_START_SEND_NEXT, PrintQueueDef.RETRY_DELAY_MS);
                }
            }
            break;
            //取消打印任务完成 后面带ERROR CODE
            case PrintQueueDef.EVENT_CANCEL_PRINT_JOB_DONE: {
                Logger.log(TAG, "EVENT_CANCEL_PRINT_JOB_DONE");
            }
            break;
            case PrintQueueDef.EVENT_PRINTER_ERROR: {
                Logger.log(TAG, "EVENT_PRINTER_ERROR");
                handleError((int) busEvent.getData());
            }
            break;
        }
    }

    /**
     * Clears the sending, printing and OTA flags; this class sets them only to false, through this
     * method.
     */
    private void resetFlag(){
        PrintQueueHandler.getInstance().setSendingFlag(false);
        PrintQueueHandler.getInstance().setPrintingFlag(false);
        PrintQueueHandler.getInstance().setOtaFlag(false);
    }

    /**
     * Schedules a send-next message after RETRY_DELAY_MS; like every sendMsg call it does not
     * check the link itself.
     */
    public void startSendNext(){
        sendMsg(MSG_START_SEND_NEXT, PrintQueueDef.RETRY_DELAY_MS);
    }

    public int getCurrentErrorCode() {
        return mCurrentErrorCode;
    }

    /**
     * 错误码变化时记录并更新打印机状态
     *
     * @param errorCode 打印机上报的错误码
     */
    private void handleError(int errorCode) {
        Logger.log(TAG, "handleError " + errorCode);
        // Repeated reports of the same code do not update the printer status again.
        if (mCurrentErrorCode != errorCode) {
            mCurrentErrorCode = errorCode;
            PrintQueueManager.getInstance().setPrinterStatus(errorCode);
        }
    }

    public void setUpdateProgress(UpdateProgressListener listener) {
        mUpdateProgressListener = listener;
    }

    public interface UpdateProgressListener {
        void update(int result);
    }

    public boolean isPrintingFlag() {
        return printingFlag;
    }

    public void setPrintingFlag(boolean printingFlag) {
        this.printingFlag = printingFlag;
    }

    public boolean isSendingFlag() {
        return sendingFlag;
    }

    public void setSendingFlag(boolean sendingFlag) {
        this.sendingFlag = sendingFlag;
    }

    public boolean isOtaFlag() {
        return otaFlag;
    }

    public void setOtaFlag(boolean otaFlag) {
        this.otaFlag = otaFlag;
    }

    /**
     * Marks every job not already offline as offline by OTA, so cancelOta can restart just these
     * and leave jobs put offline by a disconnect.
     */
    public void startOta(){
        for(PrintJob printJob : mPrintJobQueue){
            if(printJob.getState() != PrintQueueDef.PRINT_QUEUE_STATE_OFFLINE) {
                printJob.transitionToOfflineState(true);
            }
        }
        EventBusHelper.post(new BusEvent(5704));
    }

    public void cancelOta(){
        // Each restarted job is reset to idle and moved before the first offline job; a send-next
        // message is then queued with no delay.
        for(int i = 0; i < mPrintJobQueue.size(); i++){
            if(mPrintJobQueue.get(i).isOfflineByOta()){
                restartOfflineItem(i);
            }
        }
        EventBusHelper.post(new BusEvent(5704));
        sendMsg(MSG_START_SEND_NEXT, 0);
    }
}
