package com.huawei.av80.printer_honor.ui.editor;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import app.event.BusEvent;

import ability.AbilityInterface;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.callback.EditDoneCallback;
import com.huawei.av80.printer_honor.callback.PrintCompletionCallback;
import com.huawei.av80.printer_honor.queue.PrintJob;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.huawei.av80.printer_honor.ui.printqueue.PrintQueueActivity;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Collects print jobs and, on event 63769, queues them and leaves the editor. It stays registered
 * on the default EventBus until that event arrives; if its editor is gone by then, it queues
 * nothing.
 */
public class PrintJobSubmitter implements EditDoneCallback, PrintCompletionCallback {

    private AppCompatActivity activity;
    private int copies;
    private int queueType;
    private ArrayList<PrintJob> jobs = new ArrayList<>();

    public PrintJobSubmitter(AppCompatActivity activity, int copies, int queueType) {
        this.activity = activity;
        this.copies = copies;
        this.queueType = queueType;
        EventBus.getDefault().register(this);
    }

    /**
     * Starts with one job for the given image, using the same copies and queue type.
     */
    public PrintJobSubmitter(AppCompatActivity activity, Uri uri, int copies, int queueType) {
        this.activity = activity;
        this.copies = copies;
        this.queueType = queueType;
        ArrayList<String> path = new ArrayList<>();
        path.add(uri.getPath());
        jobs.add(new PrintJob(path, queueType, copies));
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDone(boolean status) {
        // An image that could not be written is not queued: the progress dialog goes and the user
        // is told.
        if (!status) {
            ((ProgressBarDialog) activity.getSupportFragmentManager().findFragmentByTag("progressbar")).dismissAllowingStateLoss();
            Toast.makeText(activity, R.string.photo_print_failed, Toast.LENGTH_SHORT).show();
            EventBus.getDefault().unregister(this);
            return;
        }
        // 63769: event code signalling that the edited images are ready to be queued
        EventBus.getDefault().post(new BusEvent(63769));
    }

    /**
     * Each file becomes its own job, with the copies and queue type given at construction.
     */
    @Override
    public void onComplete(ArrayList<String> fileNames) {
        for (String fileName : fileNames) {
            ArrayList<String> item = new ArrayList<>();
            item.add(fileName);
            jobs.add(new PrintJob(item, queueType, copies));
        }
        EventBus.getDefault().post(new BusEvent(63769));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent evt) {
        // Any 63769 event reaches every registered submitter, whoever posted it.
        if (evt.getCode() == 63769) {
            // The editor was left before its images were ready: nothing of it is queued, and this
            // submitter lets go of it.
            if (activity.isDestroyed()) {
                EventBus.getDefault().unregister(this);
                return;
            }
            // Expects the dialog tagged "progressbar" to be showing; if it is absent, the lookup
            // is null and this call throws.
            ProgressBarDialog dialog = (ProgressBarDialog) activity.getSupportFragmentManager().findFragmentByTag("progressbar");
            dialog.dismissAllowingStateLoss();

            // Jobs are queued in the order they were added.
            for (PrintJob job : jobs) {
                PrintQueueHandler.getInstance().addPrintItem(job);
            }

            Intent intent;
            // With a Bluetooth connection reported, the queue screen opens. Otherwise home
            // replaces the whole task.
            if (AbilityInterface.getInstance().isBtcConnected()) {
                intent = new Intent();
                intent.setClass(activity, PrintQueueActivity.class);
            } else {
                intent = HomeActivity.createIntent(activity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(activity, HomeActivity.class);
            }

            activity.startActivity(intent);
            activity.finish();
            // Unregisters only on 63769, so a submitter that never sees it stays registered.
            EventBus.getDefault().unregister(this);
        }
    }

}
