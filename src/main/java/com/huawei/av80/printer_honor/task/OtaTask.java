/*
 * Overrides two steps of TransmissionTask. doInBackground first copies the raw firmware resource
 * to the cache and hands that file's path to the parent, and sendPacket sends each packet as a
 * Messages.FwTransferResponse. setTransmissionCallback wraps the caller's callback so the
 * OtaListener is told too.
 */
package com.huawei.av80.printer_honor.task;

import ability.AbilityInterface;
import ability.core.Messages;
import android.content.Context;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.home.TransmissionTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * First stage of the firmware upgrade: copies the bundled firmware (raw fw07d00) to a cache file
 * and sends it to the printer through TransmissionTask, which waits for the printer's check of it.
 * The OtaListener hears success before the completion callback, and failure after an error.
 */
public class OtaTask extends TransmissionTask {
    /**
     * Read only when the transfer ends, so it may be set after setTransmissionCallback but must be
     * set before the end.
     */
    private OtaListener otaListener;

    public interface OtaListener {
        void onSuccess();

        void onFailure();
    }

    public OtaTask(Context context) {
        // Only the application context is kept, so the task does not hold on to the calling
        // activity.
        super(context.getApplicationContext());
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setTransmissionCallback(TransmissionCallback callback) {
        // The order differs by outcome: on success otaListener hears first and then the callback;
        // on error the callback hears first.
        completionListener = new TransmissionCallback() {
            @Override
            public void onComplete() {
                otaListener.onSuccess();
                callback.onComplete();
            }

            @Override
            public void onError(int error) {
                callback.onError(error);
                otaListener.onFailure();
            }
        };
    }

    public void setOtaListener(OtaListener listener) {
        otaListener = listener;
    }

    /**
     * Runs with no path: the firmware file to send is the copy made here.
     */
    @Override
    protected Integer doInBackground(String... files) {
        // Same file each run, so every upgrade overwrites the previous copy.
        File firmware = new File(context.getCacheDir(), "fw07d00.bin");
        try (InputStream in = context.getResources().openRawResource(R.raw.fw07d00);
             FileOutputStream out = new FileOutputStream(firmware)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A failed copy is only logged; the transfer still goes ahead with whatever the file
            // holds.
            e.printStackTrace();
        }
        // Any paths passed to execute() are ignored; the parent gets only this file.
        return super.doInBackground(firmware.getPath());
    }

    /**
     * The file goes out as a firmware transfer (12304), which puts the printer-mode machine in its
     * firmware state, where the install command of the second stage is taken.
     */
    @Override
    protected boolean sendPacket(int fileSize, int packetCount, byte[] buf, byte[] data) {
        return AbilityInterface.getInstance().sendEvent(new Messages.FwTransferResponse(fileSize, 0, 0, buf, data));
    }
}
