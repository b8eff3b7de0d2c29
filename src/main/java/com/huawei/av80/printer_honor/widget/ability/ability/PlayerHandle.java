/*
 * LivePlayer calls onFrame on its receiver thread, after the frame has been drawn.
 */
package com.huawei.av80.printer_honor.widget.ability.ability;

import android.graphics.Bitmap;

/**
 * Receives each frame of a live stream as LivePlayer shows it.
 */
public interface PlayerHandle {

    void onFrame(Bitmap frame);
}
