/*
 * Posts one delayed job to the main thread; when it runs, it starts ConnectionService if
 * ConnectionSettings reports paired devices.
 */
package com.huawei.av80.printer_honor.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.service.ConnectionService;

/**
 * Starts the connection service once the delay has passed, so the app reconnects to a printer
 * paired before. LaunchActivity starts it only with the Bluetooth Classic path on and every
 * permission granted; without a paired printer it does nothing.
 */
public class DelayedTask {

    private final Context context;
    private final int delayMs;

    public DelayedTask(Context context, int delayMs) {
        this.context = context;
        this.delayMs = delayMs;
    }

    public void start() {
        // The main looper lets start() be called from any thread. The paired check runs when the
        // delay ends, not when start() is called, and each call posts its own job.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (ConnectionSettings.getInstance().hasPairedDevices()) {
                context.startService(new Intent(context, ConnectionService.class));
            }
        }, delayMs);
    }
}
