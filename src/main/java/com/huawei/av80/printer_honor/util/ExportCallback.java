/*
 * Callback pair telling the caller whether the view's image was written to its file.
 */
package com.huawei.av80.printer_honor.util;

/**
 * Outcome of ViewExporter.saveView, on the main thread.
 */
public interface ExportCallback {
    void onSuccess();

    void onFailure();
}
