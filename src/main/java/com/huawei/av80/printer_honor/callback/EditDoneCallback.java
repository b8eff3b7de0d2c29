/*
 * Carries only a success flag, not the path of the saved image.
 */
package com.huawei.av80.printer_honor.callback;

/**
 * Told when an edited image has been saved; status is true when it was written.
 */
public interface EditDoneCallback {
    void onDone(boolean status);
}
