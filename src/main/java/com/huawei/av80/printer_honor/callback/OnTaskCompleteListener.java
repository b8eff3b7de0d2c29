/*
 * Carries no result, so a listener learns only that the task ended, not whether it succeeded.
 */
package com.huawei.av80.printer_honor.callback;

/**
 * Told on the main thread when a background task has finished.
 */
public interface OnTaskCompleteListener {
    void onTaskComplete();
}
