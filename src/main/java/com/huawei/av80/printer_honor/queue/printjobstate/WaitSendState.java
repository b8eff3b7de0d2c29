/*
 * Sends one print job's image file to the printer and waits for the send result. Entering the
 * state calls doWork. While PrintQueueHandler's OTA flag is set, doWork reschedules itself after
 * RETRY_DELAY_MS. Otherwise it reads the whole file, computes its MD5 and sends a PrintPacket
 * through AbilityInterface: a fresh send when the item's offset is 0, and a resend carrying the
 * offset otherwise. The result comes back as bus event 12288; 0 posts EVENT_WAIT_SEND_DONE, sets
 * the handler's sending flag and exits, and any other value schedules another attempt.
 */
package com.huawei.av80.printer_honor.queue.printjobstate;

import ability.AbilityInterface;
import ability.core.Messages;

import android.os.Handler;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.StorageUtils;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.queue.PrintQueueItem;

import java.io.FileInputStream;
import java.io.IOException;

public class WaitSendState extends BaseState {

    private static final String TAG = "[PrintQueueDbg] WaitSendState";

    /**
     * The job being sent; its path, offset and index feed every packet, and its index is replaced
     * after a -31 result.
     */
    private PrintQueueItem mPrintQueueItem;

    /**
     * Set by retry and null until the first retry, so exit only clears callbacks once one has been
     * posted.
     */
    private Handler retryHandler = null;

    public WaitSendState(PrintQueueItem item) {
        mPrintQueueItem = item;
    }

    /**
     * Reads the file at filePath fully into memory, then hands size, job index, digest and bytes
     * to sendImage or doReSendImage. On an IOException it returns before sending, and no retry is
     * scheduled from this path.
     */
    private void startTransmit(String filePath, int offset) {
        FileInputStream fis = null;
        int fileLen = 0;
        byte[] arrImage = new byte[0];
        byte[] arrImageMd5 = new byte[0];
        try {
            fis = new FileInputStream(filePath);
            // available() is taken as the full file length. A length of 0 is handled as a read
            // failure.
            fileLen = fis.available();
            if (fileLen > 0) {
                arrImage = new byte[fileLen];
                Logger.e(TAG, "read size " + fis.read(arrImage, 0, fileLen));
            } else {
                throw new IOException("No Such File");
            }
            // The digest travels in the packet's md5 slot and the raw bytes travel as
            // detail.
            arrImageMd5 = StorageUtils.md5(arrImage);
        } catch (IOException e) {
            // nothing is sent for a file that cannot be read
            e.printStackTrace();
            return;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An offset of 0 means a fresh send; for example, offset 4096 goes through doReSendImage
        // with 4096 placed in the packet's result field.
        if (offset == 0) {
            sendImage(fileLen, mPrintQueueItem.getIndex(), arrImageMd5, arrImage);
        } else {
            doReSendImage(fileLen, offset, mPrintQueueItem.getIndex(), arrImageMd5, arrImage);
        }
    }

    /**
     * Builds a packet with its third and fourth fields set to 0 and returns sendEvent's result;
     * startTransmit ignores that value, so success is judged only by the 12288 event.
     */
    private boolean sendImage(int size, int index, byte[] md5, byte[] detail) {
        Logger.d(TAG, "sendImage");
        Messages.PrintPacket printPacket = new Messages.PrintPacket(
                size, index, 0, 0, md5, detail);
        return AbilityInterface.getInstance().sendEvent(printPacket);
    }

    /**
     * The packet matches sendImage's, except that setResult carries the resume offset.
     */
    private boolean doReSendImage(int size, int offset, int index, byte[] md5, byte[] detail) {
        Messages.PrintPacket printPacket = new Messages.PrintPacket(
                size, index, 0, 0, md5, detail);
        printPacket.setResult(offset);
        return AbilityInterface.getInstance().sendEvent(printPacket);
    }

    @Override
    public void enter() {
        super.enter();
        Logger.info(TAG, "enter()");

        doWork();
    }

    @Override
    public void exit() {
        super.exit();
        Logger.info(TAG, "exit()");
        // A retry still waiting would send the image again for a job that has moved on.
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called on entry and again by each retry, so the OTA check is repeated before every transmit
     * attempt.
     */
    @Override
    public void doWork() {
        // need wait ota finish
        if (PrintQueueHandler.getInstance().isOtaFlag()) {
            retry();
        } else {
            startTransmit(mPrintQueueItem.getPath(), mPrintQueueItem.getOffset());
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, and doWork runs there after
     * RETRY_DELAY_MS. This is used both to wait out OTA and to resend after a failed result.
     */
    private void retry() { // delay
        retryHandler = new Handler();
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doWork();
            }
        }, PrintQueueDef.RETRY_DELAY_MS);
    }

    /**
     * The cancel-done event is posted before exit removes any pending retry.
     */
    @Override
    public void cancel() {
        Logger.info(TAG, "cancel()");
        EventBusHelper.post(new BusEvent(PrintQueueDef.EVENT_CANCEL_PRINT_JOB_DONE));
        exit();
    }

    @Override
    public int getState() {
        return PrintQueueDef.PRINT_QUEUE_STATE_WAIT_SEND;
    }

    @Override
    protected void onReceiveEvent(BusEvent event) {
        super.onReceiveEvent(event);

        switch (event.getCode()) {
            // send image result
            case 12288:
                Messages.ErrorEvent result = (Messages.ErrorEvent) event.getData();
                Logger.d(TAG, "SEND_IMAGE: " + result.getResult());
                if (result.getResult() == 0) {
                    BusEvent busEvent = new BusEvent(PrintQueueDef.EVENT_WAIT_SEND_DONE);
                    busEvent.setData(true);
                    EventBusHelper.post(busEvent);
                    PrintQueueHandler
                            .getInstance()
                            .setSendingFlag(true);
                    exit();
                } else if (result.getResult() == -31) {
                    PrintQueueDef.PRINT_INDEX = PrintQueueDef.PRINT_INDEX + 2;
                    mPrintQueueItem.setIndex(PrintQueueDef.PRINT_INDEX);
                    retry();
                } else {
                    retry();
                }
                break;

            default:
                break;
        }
    }
}
