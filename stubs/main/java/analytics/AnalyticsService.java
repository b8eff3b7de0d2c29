// Stand-in for the vendor analytics service behind AnalyticsReporter (a network SDK that is not
// served here). It only records, in memory and in the log, what it is given; nothing is sent.
package analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsService {

    private static final List<String> records = new ArrayList<>();

    public static synchronized void init(Context context, boolean enabled) {
        record("init " + context.getPackageName() + " enabled=" + enabled);
    }

    public static synchronized void startSession(String userId) {
        record("session " + userId);
    }

    public static synchronized void onEvent(String key, String value) {
        record("event " + key + "=" + value);
    }

    private static void record(String entry) {
        records.add(entry);
        Log.i("AnalyticsService", entry);
    }
}
