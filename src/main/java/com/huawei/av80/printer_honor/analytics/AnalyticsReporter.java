/*
 * Sends analytics only when two checks pass: a build flag given to init and a user preference read
 * at each call. Passing calls are forwarded to AnalyticsService as session starts and firmware
 * events. init has to run first; until it does, enabled is false, so isAllowed returns false
 * without touching the still-null context and nothing is sent.
 */
package com.huawei.av80.printer_honor.analytics;

import android.content.Context;

import analytics.AnalyticsService;

/**
 * Usage analytics about the connected printer. Nothing is reported unless the build allows it
 * (DisplayUtils.analyticsConfig, given to init) and the user agreed: the isCheckBoxChecked
 * preference in the package-named preferences.
 */
public class AnalyticsReporter {

    private static Context context;
    private static boolean enabled;

    public static void init(Context appContext, boolean analyticsEnabled) {
        // Only the application context is kept, so the static field never holds an activity.
        context = appContext.getApplicationContext();
        enabled = analyticsEnabled;
        AnalyticsService.init(context, enabled);
    }

    /**
     * Starts the analytics session of a newly connected printer, named by its serial number.
     */
    public static void startHiAnalytics(String serialNumber) {
        if (isAllowed()) {
            AnalyticsService.startSession(serialNumber);
        }
    }

    /**
     * Reports the connected printer's firmware version.
     */
    public static void report(String firmware) {
        if (isAllowed()) {
            AnalyticsService.onEvent("printer_firmware", firmware);
        }
    }

    private static boolean isAllowed() {
        // The preference is read on every call, so unticking the box stops reports from the next
        // call on; a missing key counts as not agreed.
        return enabled && context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("isCheckBoxChecked", false);
    }
}
