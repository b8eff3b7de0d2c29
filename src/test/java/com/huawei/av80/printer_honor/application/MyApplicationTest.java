/*
 * Starts the application with preferences holding two paired printer names and addresses and a
 * saved queue of two jobs, then checks what the start restored. The job with two copies remaining
 * must come back last in the queue, with its two image paths in order, its type and remaining
 * count, and in the offline state. The job with none remaining must not be restored at all. After
 * each test a new AppStart.Run is closed so the next test does not inherit the start's state.
 */
package com.huawei.av80.printer_honor.application;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.queue.PrintJob;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The start on a phone that keeps two paired printers and a saved queue: one job of two images with
 * two copies left, one printed out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplicationTest.Saved.class)
public class MyApplicationTest {

    public static class Saved extends AppStart.Phone {
        @Override
        protected String prefs() {
            // Single quotes delimit the outer JSON; PrintQueue is itself a JSON string escaped
            // inside it, holding mImageList, mType and mRemainNum for each job.
            return "{'com.huawei.av80.printer_honor': {'bleDeviceName': ['Printer-BBCC', 'Printer-0001'],"
                    + " 'bleDeviceAddr': ['00:11:22:AA:BB:CC', '00:11:22:33:00:01'], 'PrintQueue':"
                    + " '[{\"mImageList\": [{\"mPath\": \"/sdcard/left.jpg\", \"mIndex\": 1}, {\"mPath\": \"/sdcard/right.jpg\", \"mIndex\": 3}], \"mType\": 2, \"mRemainNum\": 2},"
                    + " {\"mImageList\": [{\"mPath\": \"/sdcard/done.jpg\", \"mIndex\": 2}], \"mType\": 0, \"mRemainNum\": 0}]'}}";
        }
    }

    @After
    public void end() {
        // A Run built only so close can end what the application start left open.
        new AppStart.Run(false).close();
    }

    @Test
    public void restoresThePairedPrintersAndTheJobsWithCopiesLeftAsOffline() {
        assertEquals(new HashSet<>(Arrays.asList("Printer-BBCC", "Printer-0001")), ConnectionSettings.getInstance().getDeviceNames());
        assertEquals(new HashSet<>(Arrays.asList("00:11:22:AA:BB:CC", "00:11:22:33:00:01")), ConnectionSettings.getInstance().getPairedDevices());
        PrintQueueHandler queue = PrintQueueHandler.getInstance();
        // Read from the end of the queue, so the check holds whatever sits ahead of the restored
        // job.
        PrintJob restored = queue.getPrintJob(queue.getPrintJobCount() - 1);
        assertEquals("/sdcard/left.jpg", restored.getImageList().get(0).getPath());
        assertEquals("/sdcard/right.jpg", restored.getImageList().get(1).getPath());
        assertEquals(2, restored.getType());
        assertEquals(2, restored.getRemainNum());
        assertEquals(PrintQueueDef.PRINT_QUEUE_STATE_OFFLINE, restored.getState());
        // Every job's first image is checked, because the job with zero remaining must be absent,
        // not merely kept in another state.
        for (int i = 0; i < queue.getPrintJobCount(); i++) {
            assertNotEquals("/sdcard/done.jpg", queue.getPrintJob(i).getImageList().get(0).getPath());
        }
    }
}
