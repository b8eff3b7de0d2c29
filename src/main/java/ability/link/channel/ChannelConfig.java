/*
 * Static log gate for the printer channel: a message goes to the Android log under tag [ABC] only
 * when its level is at or below the set level.
 */
package ability.link.channel;

import android.util.Log;

/**
 * Log level of the printer channel; -1 turns its log off.
 */
public class ChannelConfig {

    private static int logLevel = 2;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void log(String msg, int level) {
        // Example: at the default level 2, levels 0, 1 and 2 print as error, warning and info,
        // while level 3 is dropped.
        if (logLevel != -1 && level <= logLevel) {
            Log.println(level == 0 ? Log.ERROR : level == 1 ? Log.WARN : Log.INFO, "[ABC]", msg);
        }
    }
}
