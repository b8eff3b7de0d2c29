/*
 * Keeps one printer status value for the process, starting at 0, plus a list of listeners told
 * about each change. getInstance creates the single instance on first use. setPrinterStatus stores
 * the value and, still holding the lock, calls every registered listener on the caller's thread.
 */
package com.huawei.av80.printer_honor.ui.printqueue;

import java.util.ArrayList;

public class PrintQueueManager {


    private static PrintQueueManager instance = null;

    private ArrayList<StatusListener> listeners;

    private int printerStatus = 0;

    private PrintQueueManager() {
        listeners = new ArrayList<>();
    }

    public static PrintQueueManager getInstance() {
        if (null == instance)
            instance = new PrintQueueManager();

        return instance;
    }

    public synchronized void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called on every set, even when the value is unchanged.
     */
    public synchronized void setPrinterStatus(int status) {
        printerStatus = status;

        notifyListeners();
    }

    private void notifyListeners() {
        for (StatusListener listener : listeners) {
            listener.onStatusChanged(printerStatus);
        }
    }

    public int getPrinterStatus() {
        return printerStatus;
    }

    public interface StatusListener {
        void onStatusChanged(int status);
    }
}
