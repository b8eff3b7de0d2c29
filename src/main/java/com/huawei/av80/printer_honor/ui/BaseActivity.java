/*
 * Serves as the common base for the app's activities: it counts started activities across all
 * instances to detect when the whole app moves to the foreground or background, notifying the
 * connected device and toggling auto-connect on each change. It also pins the font scale to 1.0,
 * can block touches and back presses until the next resume, and records the resumed state and
 * current activity name. The permission helpers combine runtime checks with flags kept in static
 * fields and private preferences, so loadPermissionFlags should run before
 * checkAndRequestPermissions or requestPermission to tell a first request from a permanent denial.
 */
package com.huawei.av80.printer_honor.ui;

import ability.AbilityInterface;
import ability.core.MessageType;
import app.event.BusEvent;
import app.event.EventBusHelper;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.huawei.av80.printer_honor.application.MyApplication;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.service.ConnectionService;
import com.huawei.av80.printer_honor.widget.CommonDialog;

import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shared by every subclass instance: incremented in onStart and decremented in onStop. Because
     * the next activity's onStart runs before the previous one's onStop, going from activity A to
     * B moves the count 1 → 2 → 1 and never reaches zero, so only leaving or returning to the app
     * triggers a transition.
     */
    private static int startedCount = 0;
    public static int requestCodeLocation = 34952;
    public static int requestCodeStorageAndCamera = 34953;
    public static int requestCodeStorage = 34960;
    public static int requestCodeCamera = 34961;
    /**
     * These mirror the preference flags; true means the permission was requested and still not
     * granted at that moment. They start false in each process until loadPermissionFlags reads the
     * stored values.
     */
    public static boolean locationPermissionRequested = false;
    public static boolean storageAndCameraPermissionRequested = false;
    public static boolean storagePermissionRequested = false;
    public static boolean cameraPermissionRequested = false;
    private boolean resumed;
    private boolean interactionEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFontScale();
        Logger.log("BaseActivity", "Activity " + getLocalClassName() + " onCreate() ");

        // A dialog shown under the tag "dialog", such as the settings dialog below, can be
        // restored by the fragment manager after recreation; it is dismissed here so a stale copy
        // does not reappear.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null && dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("BaseActivity", "Activity " + getLocalClassName() + " onDestroy() ");
    }

    public void onEnterBackground() {

    }

    public void onEnterForeground() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("BaseActivity", "Activity " + getLocalClassName() + " onStart()");
        enterForeground();
    }

    /**
     * The foreground steps run only when startedCount goes from 0 to 1: the subclass hook, a
     * foreground notice to the device if connected, enabling auto-connect (which isAppForeground
     * reads) and a bus event. The count is incremented after the check so the first started
     * activity sees zero.
     */
    public void enterForeground() {
        if (startedCount == 0) {
            Logger.log("BaseActivity", "Enter foreground!!!");
            onEnterForeground();
            if (AbilityInterface.getInstance().isBtcConnected()) {
                AbilityInterface.getInstance().sendEvent(new MessageType.ForegroundNotice());
            }
            ((MyApplication) getApplication()).setAutoConnectEnabled(true);
            EventBusHelper.post(new BusEvent(40960));
        }
        startedCount++;
    }

    /**
     * Counterpart of enterForeground: the count never drops below zero, and the background steps
     * run when it reaches zero. Auto-connect is disabled first; the device then gets a background
     * notice if connected, otherwise an idle notice.
     */
    public void enterBackground() {
        if (startedCount > 0) {
            startedCount--;
        }
        if (startedCount == 0) {
            ((MyApplication) getApplication()).setAutoConnectEnabled(false);
            Logger.log("BaseActivity", "Enter background!!");
            onEnterBackground();
            if (AbilityInterface.getInstance().isBtcConnected()) {
                AbilityInterface.getInstance().sendEvent(new MessageType.BackgroundNotice());
            } else {
                AbilityInterface.getInstance().sendEvent(new MessageType.BackgroundIdleNotice());
            }
        }
    }

    public boolean isStarted() {
        return startedCount > 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("BaseActivity", "Activity " + getLocalClassName() + " onStop()");
        enterBackground();
    }

    /**
     * The auto-connect flag, set by enterForeground and cleared by enterBackground, doubles as the
     * app-wide foreground state.
     */
    public boolean isAppForeground() {
        Logger.log("BaseActivity", "isAppForeground() " + ((MyApplication) getApplication()).isAutoConnectEnabled());
        return ((MyApplication) getApplication()).isAutoConnectEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        markPaused();
        Logger.log("BaseActivity", "Activity " + getLocalClassName() + " onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Touch and back handling stay blocked after disableInteraction until the activity resumes
        // again; the activity name is then recorded on the application as the current one.
        interactionEnabled = true;
        markResumed();
        Logger.log("BaseActivity", "Activity " + getLocalClassName() + " onResume()");
        ((MyApplication) getApplication()).setCurrentActivityName(this.getLocalClassName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("BaseActivity", "Activity " + getLocalClassName() + " onActivityResult()");
        ((MyApplication) getApplication()).setCurrentActivityName(this.getLocalClassName());
    }

    public boolean isScreenResumed() {
        return resumed;
    }

    public void markResumed() {
        resumed = true;
    }

    public void markPaused() {
        resumed = false;
    }

    public boolean isConnectionServiceRunning() {
        // Scans the system's running-service list for an entry whose class name equals
        // ConnectionService; false when the manager or list is null or no entry matches.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            List runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
            if (runningServices != null) {
                Iterator iterator = runningServices.iterator();
                while (iterator.hasNext()) {
                    ActivityManager.RunningServiceInfo info = (ActivityManager.RunningServiceInfo) iterator.next();
                    if (ConnectionService.class.getName().equals(info.service.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean isInteractionEnabled() {
        return this.interactionEnabled;
    }

    public void disableInteraction() {
        this.interactionEnabled = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While interaction is disabled this returns true without calling super, so every touch is
        // consumed and no view receives it.
        return !isInteractionEnabled() || super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (isInteractionEnabled()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-pins the font scale before super handles the new configuration, so a system font size
        // change does not enlarge text.
        if (newConfig.fontScale != 1.0f) {
            initFontScale();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Forces fontScale to 1.0 and rebuilds scaledDensity from density so sp sizes follow dp sizes.
     * Example: with fontScale 1.3 and density 3.0, scaledDensity becomes 3.0 instead of 3.9.
     * Nothing changes when the scale is already 1.0.
     */
    private void initFontScale() {

        Configuration config = getResources().getConfiguration();
        Logger.log("BaseActivity", "initFontScale() " + config.fontScale);
        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = config.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(config, metrics);

        }
    }

    /**
     * Reads the four requested-before flags from the app's private preferences into the static
     * fields; a missing key yields false.
     */
    public void loadPermissionFlags() {
        locationPermissionRequested = getSharedPreferences("com.huawei.av80.printer_honor", Context.MODE_PRIVATE).getBoolean("isLocationPermissionRequestedBefore", false);
        storageAndCameraPermissionRequested = getSharedPreferences("com.huawei.av80.printer_honor", Context.MODE_PRIVATE).getBoolean("isStorageAndCameraPermissionRequestedBefore", false);
        storagePermissionRequested = getSharedPreferences("com.huawei.av80.printer_honor", Context.MODE_PRIVATE).getBoolean("isStoragePermissionRequestedBefore", false);
        cameraPermissionRequested = getSharedPreferences("com.huawei.av80.printer_honor", Context.MODE_PRIVATE).getBoolean("isCameraPermissionRequestedBefore", false);
    }

    /**
     * Returns true only when storage and camera are both already granted.
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chose not to be asked again, so the stored flag separates the two: no rationale and no
     * flag asks directly, no rationale with the flag set opens the settings dialog, and a
     * rationale asks again.
     */
    public boolean checkAndRequestPermissions() {
        boolean storageDenied = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
        boolean cameraDenied = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED;

        if (storageDenied || cameraDenied) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA") && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") && !BaseActivity.storageAndCameraPermissionRequested) { // 用户从未请求过权限
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, BaseActivity.requestCodeStorageAndCamera);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA") && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) { // 用户选择了不再询问
                showSettingsDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, BaseActivity.requestCodeStorageAndCamera);
            }
            // 更新标志状态
            saveStorageAndCameraFlag(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED);
            // requestPermissions is asynchronous, so the check saved just above still sees the
            // state before any dialog answer, and the flag is stored as true whenever either
            // permission was denied on entry.
            return  false;
        }else{
            // Clearing the flag means a later revocation goes through the first-request branch
            // again.
            if (BaseActivity.storageAndCameraPermissionRequested) { // 用户先用选择了不再询问，然后去设定页面打开了权限
                saveStorageAndCameraFlag(false);
            }
            return true;
        }
    }

    /**
     * Same scheme for a single permission with its own flag. The return value is the grant state
     * on entry, not the answer to any dialog started here; that answer arrives in the permission
     * callback under requestCode. Example: camera denied, no rationale, flag false → system
     * dialog, flag saved true, returns false.
     */
    public boolean requestPermission(String permission, int requestCode) {
        boolean isPermissionDenied = ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
        boolean isRequestedBefore = isPermissionRequestedBefore(permission);
        if (isPermissionDenied) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && !isRequestedBefore) { // 用户从未请求过权限
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) { // 用户曾拒绝，再次申请
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else { // 跳转到设定页面开权限
                showSettingsDialog();
            }
            savePermissionFlag(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED, permission);
        } else{
            if(isRequestedBefore) {
                savePermissionFlag(false, permission);
            }
        }
        return !isPermissionDenied;
    }

    /**
     * Only coarse location, storage write and camera have flags; any other permission reads as
     * never requested and savePermissionFlag stores nothing for it, so such a permission always
     * takes a request branch, never the settings dialog.
     */
    private boolean isPermissionRequestedBefore(String permission) {
        boolean isRequestedBefore = false;
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                isRequestedBefore = BaseActivity.locationPermissionRequested;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                isRequestedBefore = BaseActivity.storagePermissionRequested;
                break;
            case Manifest.permission.CAMERA:
                isRequestedBefore = BaseActivity.cameraPermissionRequested;
                break;
        }
        return isRequestedBefore;
    }

    /**
     * apply() writes the preference in the background, while the static copy is updated at once so
     * later checks in this process see it.
     */
    private void saveStorageAndCameraFlag(boolean isStorageAndCameraPermissionRequestedBefore) {
        getSharedPreferences("com.huawei.av80.printer_honor", Context.MODE_PRIVATE).edit().putBoolean("isStorageAndCameraPermissionRequestedBefore", isStorageAndCameraPermissionRequestedBefore).apply();
        BaseActivity.storageAndCameraPermissionRequested = isStorageAndCameraPermissionRequestedBefore;
    }

    private void savePermissionFlag(boolean isPermissionRequestedBefore, String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                getSharedPreferences("com.huawei.av80.printer_honor", Context.MODE_PRIVATE).edit().putBoolean("isLocationPermissionRequestedBefore", isPermissionRequestedBefore).apply();
                BaseActivity.locationPermissionRequested = isPermissionRequestedBefore;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                getSharedPreferences("com.huawei.av80.printer_honor", Context.MODE_PRIVATE).edit().putBoolean("isStoragePermissionRequestedBefore", isPermissionRequestedBefore).apply();
                BaseActivity.storagePermissionRequested = isPermissionRequestedBefore;
                break;
            case Manifest.permission.CAMERA:
                getSharedPreferences("com.huawei.av80.printer_honor", Context.MODE_PRIVATE).edit().putBoolean("isCameraPermissionRequestedBefore", isPermissionRequestedBefore).apply();
                BaseActivity.cameraPermissionRequested = isPermissionRequestedBefore;
                break;
        }
    }

    /**
     * Uses the tag "dialog", which onCreate looks for and dismisses on recreation; the positive
     * button opens the app's settings page.
     */
    private void showSettingsDialog() {
        CommonDialog dialog = new CommonDialog.Builder(BaseActivity.this).setMessage("请到设定页面打开权限").setNegativeButton("取消", null)
                .setPositiveButton("前往设定", (dialogInterface, which) -> openAppSettings()).create();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Opens the system details page for this package, where the user can grant permissions that
     * can no longer be requested from the app.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
}
