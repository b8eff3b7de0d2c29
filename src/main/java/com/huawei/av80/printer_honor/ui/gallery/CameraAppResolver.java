/*
 * Picks a camera package for the capture intent by matching resolved activities against a fixed
 * list of eight package names, ignoring letter case. The callback runs synchronously before
 * findCameraApp returns, so a caller can read the result right after the call.
 */
package com.huawei.av80.printer_honor.ui.gallery;

import android.content.pm.ResolveInfo;

import com.huawei.av80.printer_honor.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CameraAppResolver {

    static void findCameraApp(List<ResolveInfo> list, ResolveCallback callback) {
        for (ResolveInfo resolveInfo : list) {
            Logger.info("checkPackageName", "resolveInfo:" + resolveInfo.activityInfo.packageName);
            for (String cameraPackageName : getCameraPackages()) {
                // The first resolved activity in list order wins, and the reported name uses the
                // list's spelling, not the resolved one.
                if (resolveInfo.activityInfo.packageName.toUpperCase().equals(cameraPackageName.toUpperCase())) {
                    callback.onResult(true, cameraPackageName);
                    return;
                }
            }
        }
        // Also reached for an empty list, reporting false and null.
        callback.onResult(false, null);
    }

    private static ArrayList<String> getCameraPackages() {
        ArrayList<String> cameraPackages = new ArrayList<>();
        cameraPackages.add("com.huawei.camera");
        cameraPackages.add("com.android.camera");
        cameraPackages.add("com.motorola.camera");
        cameraPackages.add("com.sec.android.app.camera");
        cameraPackages.add("com.asus.camera");
        cameraPackages.add("com.sonyericsson.android.camera");
        cameraPackages.add("com.lge.camera");
        cameraPackages.add("com.google.android.GoogleCamera");
        return cameraPackages;
    }

    interface ResolveCallback {
        void onResult(boolean result, String pkgName);
    }

}
