/*
 * Static pass-throughs to android.util.Log; log and d both write at debug level, while verbose,
 * info and e each use their own level.
 */
package com.huawei.av80.printer_honor.util;

import android.util.Log;

/**
 * The app's log calls, each a tag and a message written to android.util.Log at its level.
 */
public class Logger {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * General progress messages, written at debug level.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
