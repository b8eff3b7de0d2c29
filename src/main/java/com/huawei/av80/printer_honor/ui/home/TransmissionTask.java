/*
 * Sends one file to the printer as a single PrintPacket through AbilityInterface, on an AsyncTask,
 * and waits for the device to report the outcome over the event bus. onPreExecute registers on the
 * bus and takes the only permit of transferPermit. doInBackground sends the file, then blocks on a
 * second acquire until onEvent releases the permit on progress status 3. Error events and code 328
 * cancel the task instead, which interrupts that wait. A normal finish unregisters, cleans up
 * storage, drops the Context and calls onComplete; a cancel unregisters and drops the Context,
 * with cleanup subject to DisplayUtils.skipCleanUp.
 */
package com.huawei.av80.printer_honor.ui.home;

import android.content.Context;
import android.os.AsyncTask;

import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.StorageUtils;

import ability.AbilityInterface;
import ability.core.Messages.ErrorEvent;
import ability.core.Messages.PrintPacket;
import ability.core.Messages.TaskProgress;
import app.event.BusEvent;
import app.event.EventBusHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TransmissionTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Static, so numbering continues across tasks: the first packet sent in the process is 1, and
     * the next task's packet is 2.
     */
    private static int packetIndex = 1;
    /**
     * A single permit used as a one-shot signal: because onPreExecute takes it, the acquire in
     * doInBackground blocks until onEvent releases it.
     */
    protected Semaphore transferPermit = new Semaphore(1);
    /**
     * Passed to sendFile as the position; 0 selects sendPacket.
     */
    private int offset;
    protected Context context;
    protected ProgressListener progressListener;
    protected TransmissionCallback completionListener;

    public interface ProgressListener {
        public void onProgress(Integer... values);
    }

    /**
     * onComplete comes from finishTransmission; onError receives either a negative progress status
     * or a nonzero ErrorEvent result from onEvent.
     */
    public interface TransmissionCallback {
        void onComplete();

        void onError(int error);
    }

    public TransmissionTask(Context context) {
        this.context = context;
    }

    /**
     * Runs on the UI thread before doInBackground, so onEvent is registered before the packet goes
     * out and can see replies to it.
     */
    @Override
    protected void onPreExecute() {
        Logger.log("TransmissionTask","onPreExecute");
        EventBusHelper.register(this);
        try {
            transferPermit.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into memory, digests it with StorageUtils.md5, and sends size, packet
     * number, digest and bytes in one packet. For a 2048-byte file, fileSize and the buffer length
     * are 2048, the packet carries the current packetIndex, and packetIndex then advances.
     */
    private void sendFile(String filePath, int position) {
        FileInputStream stream = null;
        byte buffer[] = {};
        byte encoding[] = {};
        int fileSize = 0;
        try {
            stream = new FileInputStream(filePath);
            // available() is used as the file length. An empty file is handled as a read failure.
            fileSize = stream.available();
            if (fileSize > 0) {
                buffer = new byte[fileSize];
                int readSize = stream.read(buffer, 0, fileSize);
                Logger.e("TransmissionTask", "read size " + readSize);
                encoding = StorageUtils.md5(buffer);
            } else {
                throw new IOException("No Such File");
            }
        } catch (IOException e) {
            // nothing is sent after a read failure
            cancel(true);
            e.printStackTrace();
            return;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Position 0 sends a plain packet; any other value goes through sendIndexedPacket, which
        // also stores the position with setResult.
        if (position == 0)
            sendPacket(fileSize, packetIndex, encoding, buffer);
        else
            sendIndexedPacket(fileSize, position, packetIndex, encoding, buffer);
        packetIndex++;
    }


    /**
     * mode and offset are fixed at 0; the digest travels as buf and the file bytes as data.
     */
    protected boolean sendPacket(int fileSize, int packetCount, byte[] buf, byte[] data) {
        final int mode = 0;
        final int offset = 0;
        PrintPacket packet = new PrintPacket(fileSize, packetCount, mode, offset, buf, data);
        return AbilityInterface.getInstance().sendEvent(packet);
    }

    private boolean sendIndexedPacket(int fileSize, int position, int packetCount,
                                      byte[] buf, byte[] data) {
        final int mode = 0;
        final int offset = 0;
        PrintPacket packet = new PrintPacket(fileSize, packetCount, mode, offset, buf, data);
        packet.setResult(position);
        return AbilityInterface.getInstance().sendEvent(packet);
    }


    /**
     * Only files[0] is used. If the task is cancelled, cancel(true) interrupts the wait on the
     * second acquire, the exception is logged and 0 is returned, and AsyncTask then calls
     * onCancelled instead of onPostExecute.
     */
    @Override
    protected Integer doInBackground(String... files) {
        String info = "doInBackground path: "
                + files[0] + ", offset = " + offset;
        Logger.log("TransmissionTask", info);
        sendFile(files[0], offset);
        try {
            transferPermit.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Delivered on the main thread, so the listener callbacks below run there too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        // Status 3 ends the wait in doInBackground; a negative status (failed verification) is
        // reported as an error and cancels; other statuses pass their reason to the progress
        // listener unless the task is cancelled.
        if (event.getCode() == 12544) {
            TaskProgress progress = (TaskProgress) event.getData();
            if (progress.getStatus() == 3) {
                transferPermit.release();
            } else if (progress.getStatus() < 0) {
                completionListener.onError(progress.getStatus());
                cancel(true);
            } else if (progressListener != null && !isCancelled())
                progressListener.onProgress(progress.getReason());
        }
        // A nonzero ErrorEvent result is reported and cancels the task; a zero result is ignored.
        if (event.getCode() == 12288) {
            ErrorEvent error = (ErrorEvent) event.getData();
            int errno = error.getResult();
            if (errno != 0) {
                completionListener.onError(errno);
                cancel(true);
            }
        }

        // Cancels without calling onError.
        if (event.getCode() == 328) {
            cancel(true);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        finishTransmission(result);
    }

    /**
     * Runs in place of onPostExecute after a cancel, and completionListener is not told.
     */
    @Override
    protected void onCancelled() {
        Logger.log("TransmissionTask","onCancelled");
        EventBusHelper.unregister(this);
        if (!DisplayUtils.skipCleanUp)
            StorageUtils.cleanUp(context);
        context = null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        reportProgress(progress);
    }

    /**
     * Unregisters before notifying, so no later bus event reaches a finished task; the Context is
     * used for cleanup before it is cleared.
     */
    protected void finishTransmission( Integer result) {
        Logger.log("TransmissionTask", "onPostExecute");
        EventBusHelper.unregister(this);
        StorageUtils.cleanUp(context);
        context = null;
        if (completionListener != null)
            completionListener.onComplete();
    }

    /**
     * Serves values published with publishProgress; progress reasons from the bus reach the
     * listener directly from onEvent.
     */
    protected void reportProgress(Integer... values) {
        if (progressListener != null)
            progressListener.onProgress(values);
    }
}
