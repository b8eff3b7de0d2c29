/*
 * Runs after BitmapSaveTask's write attempt, also when the write failed.
 */
package com.huawei.av80.printer_honor.listener;

/**
 * Told on the main thread when a bitmap has been saved.
 */
public interface OnSaveCompleteListener {
    void onSaveComplete();
}
