/*
 * Sets up app-wide services when the process starts: ability events are forwarded onto the event
 * bus, display and analytics settings are initialised, saved Bluetooth device names and addresses
 * are loaded into the shared connection settings, and the print queue is rebuilt from a saved JSON
 * string. It also records which activity is current and holds an auto-connect flag, which together
 * decide whether automatic connection may begin.
 */
package com.huawei.av80.printer_honor.application;

import ability.AbilityInterface;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.ArraySet;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.analytics.AnalyticsReporter;
import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintJob;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

    private String      currentActivityName    = "";
    private boolean     autoConnectEnabled     = true;

    @Override
    public void onCreate() {
        super.onCreate();

        // Each ability event is wrapped in a BusEvent that carries the event's id and the event
        // itself as data, then posted to subscribers.
        AbilityInterface.init(this, event -> {
            BusEvent busEvent = new BusEvent(event.getId());
            busEvent.setData(event);
            EventBusHelper.post(busEvent);
        }, DisplayUtils.abilityConfig);

        Logger.log("MyApplication", "Application created.");
        Logger.log("MyApplication", "Version: 1.0.0.134");
        Logger.log("MyApplication", "Internal version: 10.024.00");
        Logger.log("MyApplication", "Serial ID: " + Build.SERIAL);

        DisplayUtils.init();

        // Analytics reads DisplayUtils.analyticsConfig, so it is initialised after
        // DisplayUtils.init().
        AnalyticsReporter.init(this, DisplayUtils.analyticsConfig);

        // Restore previously connected devices
        Set<String> bleDeviceNames   = null;
        Set<String> bleDeviceAddress = null;

        // getStringSet returns the empty default when a key is absent, but throws
        // ClassCastException if the key holds another type.
        try {
            bleDeviceNames      = getSharedPreferences(getPackageName(), 0).getStringSet("bleDeviceName", new ArraySet<String>());
            bleDeviceAddress    = getSharedPreferences(getPackageName(), 0).getStringSet("bleDeviceAddr", new ArraySet<String>());
        } catch (ClassCastException e) {
            // If either read fails, both sets are reset to empty, even when the names read
            // correctly, so the connection settings and the loop below never get null.
            bleDeviceNames      = new ArraySet<>();
            bleDeviceAddress    = new ArraySet<>();
        }

        ConnectionSettings.getInstance().setDeviceNames(bleDeviceNames);
        ConnectionSettings.getInstance().setDeviceAddresses(bleDeviceAddress);

        for (String name : bleDeviceNames) {
            Logger.log("MyApplication", "Device: " + name);
        }

        // Initialize print queue settings
        PrintQueueHandler.getInstance().setApplication(this);

        // Restore the last print queue
        restorePrintQueue();
    }

    /** Repopulates the print queue. */
    private void restorePrintQueue() {
        String printItems = getSharedPreferences(getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE).getString("PrintQueue", "");

        // An empty string is the default when no queue was saved, so nothing is restored.
        if (!printItems.equals("")) {
            try {
                // Create a JSON array from the packed string
                JSONArray itemList = new JSONArray(printItems);

                // Iterate through all print jobs stored in the string
                for (int i = 0; i < itemList.length(); i++) {
                    // Reconstruct the job from its JSON representation
                    JSONObject  singleItem  = itemList.getJSONObject(i);
                    // Every image of each job is read. A job without mImageList or an empty one
                    // throws JSONException, which ends the whole restore and skips every later job;
                    // jobs already added stay queued.
                    String      filePath    = singleItem.getJSONArray("mImageList").getJSONObject(0).getString("mPath");
                    int         firstIndex  = singleItem.getJSONArray("mImageList").getJSONObject(0).getInt("mIndex");
                    int         jobType     = singleItem.getInt("mType");
                    int         numCopies   = singleItem.getInt("mRemainNum");

                    // Create a print job using the retrieved attributes
                    if (numCopies != 0) {
                        ArrayList<String> imagePaths         = new ArrayList<>();
                        imagePaths.add(filePath);
                        // Starts at 1 because the first path is already in the list, so the saved
                        // image order is kept.
                        for (int j = 1; j < singleItem.getJSONArray("mImageList").length(); j++) {
                            imagePaths.add(singleItem.getJSONArray("mImageList").getJSONObject(j).getString("mPath"));
                        }

                        PrintJob          printJob     = new PrintJob(imagePaths, jobType, numCopies);
                        // Each restored job is moved to its offline state before it is queued.
                        printJob.transitionToOfflineState(false);
                        PrintQueueHandler.getInstance().addPrintItem(printJob);
                    }
                }
            } catch (JSONException e) {
                // A parse failure is only logged, and app start continues with whatever jobs were
                // already queued.
                e.printStackTrace();
            }
        }
    }

    /**
     * Maintains a record of the name of the current activity.
     * @param activity  The activity name.
     */
    public void setCurrentActivityName(String activity) {
        // The value must match the exact string tested in canStartAutoConnect for that check to
        // block auto-connect.
        currentActivityName = activity;
    }

    public boolean canStartAutoConnect() {
        Logger.log("MyApplication", "canStartAutoConnect() " + !currentActivityName.equals("ui.connection.BleScanActivity"));
        // Auto-connect is allowed on any screen except the recorded Bluetooth scan activity,
        // including before any name is set, when the name is "".
        return !currentActivityName.equals("ui.connection.BleScanActivity");
    }

    public void setAutoConnectEnabled(boolean val) {
        autoConnectEnabled = val;
    }

    public boolean isAutoConnectEnabled() {
        // Defaults to true until setAutoConnectEnabled is called.
        return autoConnectEnabled;
    }

}
