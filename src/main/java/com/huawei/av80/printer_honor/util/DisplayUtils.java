/*
 * Static build switches that other classes read at run time, plus display and image helpers. The
 * helpers reset the VM policy, pin the font scale, convert dp to pixels and classify images by the
 * MIME type found in the file header. getMimeType yields the value that isSupportedType and
 * isDirectSaveType test.
 */
package com.huawei.av80.printer_honor.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * The app's build switches, plus display and image-type helpers.
 */
public class DisplayUtils {

    /**
     * Lets ConnectionService advertise and start the Bluetooth Classic search, and lets
     * LaunchActivity start its delayed task.
     */
    public static boolean enabled = true;

    /**
     * The printer is found and connected over Bluetooth Classic. The scan screen does nothing
     * without it.
     */
    public static boolean useBtc = true;

    /**
     * Passed to AbilityInterface.init as its released flag; false turns the ability layer's logs
     * off.
     */
    public static boolean abilityConfig = true;

    /**
     * Passed to AnalyticsReporter.init; false keeps analytics off even with the user's consent.
     */
    public static boolean analyticsConfig = true;

    /**
     * Beta builds show extra version details on the About and My Printer screens.
     */
    public static boolean isBeta = false;

    /**
     * Set, a cancelled transfer leaves its temporary files behind.
     */
    public static boolean skipCleanUp = false;

    /**
     * Set, the firmware row also shows the two module versions.
     */
    public static boolean showModuleVersions = false;

    /**
     * Resets the process's VM policy, so a file URI handed to another app (the camera, a viewer)
     * is not refused.
     */
    public static void init() {
        // A builder with nothing enabled gives a policy with no checks, which replaces whatever VM
        // policy was set before; it must run before such URIs are shared.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /**
     * Pins the font scale to 1 for this activity, so text ignores the system font-size setting.
     */
    public static void applyFontScale(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        // When the scale is already 1 the configuration is left untouched.
        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // scaledDensity becomes equal to density, so 1 sp is 1 dp; at density 3.0, 16 sp
            // renders as 48 px whatever the system scale.
            metrics.scaledDensity = config.fontScale * metrics.density;
            activity.getBaseContext().getResources().updateConfiguration(config, metrics);
        }
    }

    public static float dpToPx(float dp, Context context) {
        // DIP units are multiplied by the display density, so 8 dp at density 2.75 gives 22.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The MIME type read from the file's header, or null when it cannot be decoded as an image.
     */
    public static String getMimeType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixel memory is allocated; decodeFile then returns null
        // by design, and the result is taken from options instead.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }

    /**
     * Image types the editors can decode and print.
     */
    public static boolean isSupportedType(String mimeType) {
        // Comparing with the literal first makes a null type simply false; both BMP spellings are
        // accepted.
        return "image/jpeg".equals(mimeType) || "image/png".equals(mimeType)
                || "image/bmp".equals(mimeType) || "image/x-ms-bmp".equals(mimeType)
                || "image/webp".equals(mimeType) || "image/gif".equals(mimeType);
    }

    /**
     * JPEG has no transparency, so its pixels are saved as they are; other types are first laid
     * on white.
     */
    public static boolean isDirectSaveType(String mimeType) {
        // A null type gives false, so such a file takes the flatten-on-white path.
        return "image/jpeg".equals(mimeType);
    }
}
