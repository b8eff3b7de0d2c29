/*
 * Hands back all prepared image paths as one list in a single call, not one call per image.
 */
package com.huawei.av80.printer_honor.callback;

import java.util.ArrayList;

/**
 * Receives the paths of the images made ready for printing, on the main thread.
 */
public interface PrintCompletionCallback {
    void onComplete(ArrayList<String> paths);
}
