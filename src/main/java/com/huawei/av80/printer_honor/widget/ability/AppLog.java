/*
 * Passes each message straight to android.util.Log.println, so the caller picks the tag and level
 * on every call.
 */
package com.huawei.av80.printer_honor.widget.ability;

import android.util.Log;

/**
 * Log output of the player and layout widgets; level is a android.util.Log priority.
 */
public class AppLog {

    public static void log(String tag, String msg, int level) {
        Log.println(level, tag, msg);
    }
}
