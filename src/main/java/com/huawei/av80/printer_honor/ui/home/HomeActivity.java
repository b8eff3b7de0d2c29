/*
 * Runs the home screen: it shows connection, battery, printing and error state in a central status
 * area, starts print flows from five feature cards and an AR scan button, and hosts the dialogs
 * the presenter asks for. HomePresenter, built in onCreate, handles connection and queue work and
 * calls back into the package-private show, hide and state methods here. Taps go through onClick
 * into handleClick, which checks permissions and free space, queues a PrintJob with
 * PrintJobManager and opens the next screen. Status and error codes from ErrorCodeMonitor and the
 * print queue listener become dialogs and center-text messages, and statusListening holds them
 * back until a scan returns OK.
 */
package com.huawei.av80.printer_honor.ui.home;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.hiar.sdk.HiARAPI;
import com.hiar.sdk.listener.ActivityLifeListener;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.StorageUtils;
import com.huawei.av80.printer_honor.util.TextStyler;
import com.huawei.av80.printer_honor.util.job.PrintJob;
import com.huawei.av80.printer_honor.util.job.PrintJobManager;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.VideoChooseActivity;
import com.huawei.av80.printer_honor.ui.ar.download.ArRecognitionListener;
import com.huawei.av80.printer_honor.ui.businesscard.edit.CardEditActivity;
import com.huawei.av80.printer_honor.ui.connection.BleScanActivity;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.ui.printqueue.PrintQueueActivity;
import com.huawei.av80.printer_honor.ui.printqueue.PrintQueueManager;
import com.huawei.av80.printer_honor.ui.settings.AboutActivity;
import com.huawei.av80.printer_honor.ui.settings.ContractActivity;
import com.huawei.av80.printer_honor.ui.settings.HelpAndFeedbackActivity;
import com.huawei.av80.printer_honor.ui.settings.MyPrinterActivity;
import com.huawei.av80.printer_honor.widget.BusyDialog;
import com.huawei.av80.printer_honor.widget.CancelButton;
import com.huawei.av80.printer_honor.widget.CommonDialog;
import com.huawei.av80.printer_honor.widget.ConnectionDialog;
import com.huawei.av80.printer_honor.widget.LaunchDialog;

import java.util.Locale;

/**
 * Registers with both singletons in onCreate and unregisters in onDestroy. ErrorCodeMonitor has a
 * single listener slot that is set and cleared, while PrintQueueManager gets this added to and
 * removed from its listeners.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, ErrorCodeMonitor.StatusListener, PrintQueueManager.StatusListener {
    private HomePresenter presenter;
    /**
     * Id of the last view accepted by onClick. After a requested permission is granted,
     * onRequestPermissionsResult calls handleClick with this id, so the tap made before the
     * permission prompt still runs.
     */
    private int lastClickedId;
    private ConnectionDialog connectionDialog;
    /**
     * True while the printing state owns status_text. showPrintingState sets it and
     * showConnectedState clears it; showDisconnectedState leaves it unchanged. While it is set,
     * updateBattery skips updateStatusText so battery updates do not overwrite the printing text.
     */
    private boolean statusTextLocked = false;
    /**
     * Mirrors the isUserDenied preference read in checkUserDenied, and is reset to false when the
     * agreement screen (request 9991) returns OK.
     */
    private boolean userDenied = false;
    /**
     * Filled once in setupHighlightAnimation and reused by startHighlight and stopHighlight. Its
     * children repeat forever, so it keeps running until it is cancelled.
     */
    final AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Non-null only while the busy dialog is held. It also stops showConnectingDialog from
     * stacking a second one.
     */
    private BusyDialog connectingDialog = null;

    /**
     * The extra is set to true, so onCreate calls connectOrScan and an activity opened through
     * this intent goes straight to Bluetooth enabling or the scan screen.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, HomeActivity.class);
        intent.putExtra("isShowedConnectionDialog", true);
        return intent;
    }

    @Override
    public void onBackPressed(){
        Logger.info("HomeActivity", "onBackPressed()");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Lays the content out under the status bar with stable insets, so the home background
        // fills the top of the screen behind the transparent bar set below.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // let the window draw the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //set status bar color to transparency, use layout default background instead
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_home);
        TextStyler.applyTextStyle(findViewById(R.id.TV_credentials_print), 10, 15);
        TextStyler.applyTextStyle(findViewById(R.id.TV_ar_print), 10, 15);
        TextStyler.applyTextStyle(findViewById(R.id.TV_ar_scan), 10, 15);
        TextStyler.applyTextStyle(findViewById(R.id.TV_album_print), 10, 15);
        TextStyler.applyTextStyle(findViewById(R.id.TV_puzzle_print), 10, 15);
        TextStyler.applyTextStyle(findViewById(R.id.TV_business_card_print), 10, 15);
        presenter = new HomePresenter(this);
        // If the user declined the agreement before, this opens ContractActivity for request 9991.
        // Auto connection is then started from the OK result in onActivityResult.
        checkUserDenied();
        updateBattery();
        // Must run before any startHighlight call, since animatorSet has no children until this
        // fills it.
        setupHighlightAnimation();
        presenter.refreshConnection();

        // The extra defaults to false, so a launch that did not come through createIntent skips
        // the connect-or-scan step.
        if (getIntent().getBooleanExtra("isShowedConnectionDialog", false)) {
            connectOrScan();
        }
        ErrorCodeMonitor.getInstance().setListener(this);
        PrintQueueManager.getInstance().addListener(this);
        setTitle(getString(R.string.app_name));
    }

    private void setupHighlightAnimation() {
        int[] centralLayout = new int[2];
        ImageView background = findViewById(R.id.rounded_background);
        background.getLocationOnScreen(centralLayout);
        ImageView img = findViewById(R.id.highlight);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // Converts 16dp and 48dp to pixels; at density 3.0 they are 48 and 144.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        int hx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        // Sweeps the highlight's x from 48dp to the screen width minus 16dp. On a 1080px-wide
        // screen at density 3.0 that is 144 to 1032 pixels.
        ObjectAnimator moveOut = ObjectAnimator.ofFloat(img, "x", new float[]{hx, screenWidth - px});
        moveOut.setRepeatCount(ValueAnimator.INFINITE);
        moveOut.setDuration(2300);

        // The alpha keyframes 0, 1, 1, 0 are spread evenly over the same 2300 ms. The image fades
        // in over about the first third, stays opaque, and fades out over the last third of each
        // sweep.
        ObjectAnimator fade = ObjectAnimator.ofFloat(img, "alpha", new float[]{0, 1, 1, 0});
        fade.setDuration(2300);
        fade.setRepeatCount(ValueAnimator.INFINITE);

        // Both children have equal durations and repeat forever, so they stay in step. The
        // set-level linear interpolator is applied to each child and gives the sweep a constant
        // speed.
        animatorSet.playTogether(fade, moveOut);
        animatorSet.setInterpolator(new LinearInterpolator());
        // Stays hidden until startHighlight makes it visible.
        img.setVisibility(View.INVISIBLE);
    }

    private void checkUserDenied() {
        userDenied = getSharedPreferences("com.huawei.av80.printer_honor", MODE_PRIVATE).getBoolean("isUserDenied", false);
        if (userDenied) {
            Intent intent = new Intent(this, ContractActivity.class);
            // The source extra passes this activity's package-qualified class name to
            // ContractActivity.
            intent.putExtra("source", getPackageName() + "." + getLocalClassName());
            startActivityForResult(intent, 9991);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        markPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        markResumed();
    }

    private void setTitle(String title) {
        ((TextView) findViewById(R.id.text_title)).setText(title);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        Logger.info("HomeActivity", "onDestroy(): " + isStarted());
        super.onDestroy();
        // presenter.onDestroy runs after super.onDestroy. Both listener registrations are then
        // dropped, so the singletons stop holding and calling this activity.
        presenter.onDestroy();
        ErrorCodeMonitor.getInstance().clearListener();
        PrintQueueManager.getInstance().removeListener(this);
    }

    boolean isUserDenied() {
        return userDenied;
    }

    void openMyPrinter() {
        startActivity(new Intent(this, MyPrinterActivity.class));
        ActivityTransitions.applyTransition(this);
    }

    void openPrintQueue() {
        startActivity(new Intent(this, PrintQueueActivity.class));
        ActivityTransitions.applyTransition(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        markResumed();
        Logger.info("HomeActivity", "requestCode: " + requestCode);
        // an interrupted permission request delivers empty results
        if (grantResults.length == 0) {
            return;
        }
        // The single-permission codes look only at the first result. A grant calls handleClick
        // with the stored click, which runs the permission and space checks again.
        if ((requestCode == requestCodeLocation) || (requestCode == requestCodeStorage) || (requestCode == requestCodeCamera)) {
            Logger.info("HomeActivity", "grantResults: " + grantResults[0]);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleClick(lastClickedId);
            }
        } else if (requestCode == requestCodeStorageAndCamera) {
            // The combined storage-and-camera request needs both entries granted. If either is
            // denied, or fewer than two results arrive, the click is dropped.
            if ((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                handleClick(lastClickedId);
            }
        }
    }

    /*
     * 检查当前磁盘空间是否足够，不够返回false，并弹出提示框
     * 需要的最小空间为200M
     */
    private boolean checkStorageSufficient() {
        // The directory is turned into a string by concatenation, so a null getExternalCacheDir()
        // becomes the text null instead of throwing. 209715200 bytes is 200 * 1024 * 1024, and
        // because the test is <=, exactly that much free space still fails.
        long dlAvailable = StorageUtils.getAvailableSpace("" + getExternalCacheDir(), -1);
        Logger.d("HomeActivity", "checkStorageSufficient , Need: 209715200 , dlAvailable: " + dlAvailable);
        if (dlAvailable <= 209715200L) {
            showStorageError();
            return false;
        }
        return true;

    }

    /*
     * 检查外存 cache 剩余空间量，不够10M返回false
     */
    private boolean checkCacheSufficient() {
        long cacheAvailable = StorageUtils.getAvailableSpace("" + getExternalCacheDir(), -1);
        // 10485760 is 10 * 1024 * 1024. As above, free space equal to the limit is rejected and
        // the storage dialog is shown.
        if (cacheAvailable <= 10485760L) {
            showStorageError();
            return false;
        }
        return true;
    }


    /**
     * Dims the five print cards to 30% alpha and makes them non-clickable; the AR scan button is
     * not among them. enableCards restores full alpha and clicks.
     */
    void disableCards() {
        disableView(findViewById(R.id.ar_print));
        disableView(findViewById(R.id.album_print));
        disableView(findViewById(R.id.puzzle_print));
        disableView(findViewById(R.id.credentials_print));
        disableView(findViewById(R.id.business_card_print));
    }

    void enableCards() {
        enableView(findViewById(R.id.ar_print));
        enableView(findViewById(R.id.album_print));
        enableView(findViewById(R.id.puzzle_print));
        enableView(findViewById(R.id.credentials_print));
        enableView(findViewById(R.id.business_card_print));
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // my_printer goes through the presenter, not straight to openMyPrinter.
        switch (menuItem.getItemId()) {
            case R.id.buy_film:
                openBuyFilmPage();
                break;
            case R.id.my_printer:
                presenter.openMyPrinter();
                break;
            case R.id.about:
                startActivity(new Intent(HomeActivity.this, AboutActivity.class));
                ActivityTransitions.applyTransition(this);
                break;
            case R.id.help_and_feedback:
                startActivity(new Intent(HomeActivity.this, HelpAndFeedbackActivity.class));
                ActivityTransitions.applyTransition(this);
                break;
            default:
                break;
        }
        // Returns false for every item, handled or not.
        return false;
    }

    private void openBuyFilmPage() {
        // Opens the store page in whichever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://store.example/product/film.html"));
        startActivity(i);
    }

    void updateBattery() {
        // Charging overrides the level. Otherwise level 1 or lower shows battery_0, levels 2 to 4
        // map to battery_1 through battery_3, and 5 or more shows battery_4. For example, level 3
        // while not charging shows battery_2 with no tint.
        int batLeveL = DeviceInfoStore.getInstance().getBatteryLevel();
        boolean isCharging = DeviceInfoStore.getInstance().isCharging();
        ImageView iv = findViewById(R.id.battery);
        if (isCharging) {
            iv.setImageResource(R.drawable.battery_charging);
        } else {
            if (batLeveL <= 1) {
                iv.setImageResource(R.drawable.battery_0);
            } else if (batLeveL == 2) {
                iv.setImageResource(R.drawable.battery_1);
            } else if (batLeveL == 3) {
                iv.setImageResource(R.drawable.battery_2);
            } else if (batLeveL == 4) {
                iv.setImageResource(R.drawable.battery_3);
            } else if (batLeveL >= 5) {
                iv.setImageResource(R.drawable.battery_4);
            }
        }

        // The red tint applies only at level 1 or lower while not charging. Passing 0 sets a fully
        // transparent filter color, which removes the red.
        if ((batLeveL <= 1) && (!isCharging)) {
            iv.setColorFilter(Color.RED);
        } else {
            iv.setColorFilter(0);
        }

        if (!statusTextLocked) {
            updateStatusText();
        }
    }


    /**
     * Unlike showWaitNum and showQueueCount, this also forces center_text visible, so it re-shows
     * text that showDisconnectedState hid.
     */
    void setCenterText(String text) {
        ((TextView) findViewById(R.id.center_text)).setText(text);
        findViewById(R.id.center_text).setVisibility(View.VISIBLE);
    }

    private void setCenterTextRes(int resId) {
        ((TextView) findViewById(R.id.center_text)).setText(resId);
        findViewById(R.id.center_text).setVisibility(View.VISIBLE);
    }

    void showFullToast() {
        Toast.makeText(this, R.string.full_toast, Toast.LENGTH_SHORT).show();
    }


    void setCenterTextWithCount(int count) {
        // Uses the String.format overload without a locale, while showWaitNum passes
        // Locale.getDefault() explicitly.
        setCenterText(String.format(getString(R.string.L02002_15), count));
    }

    /**
     * Picks one of two strings based only on the charging flag. showPrintingState's text is
     * protected from this by statusTextLocked, which updateBattery checks.
     */
    public void updateStatusText() {
        TextView tv = findViewById(R.id.status_text);
        if (DeviceInfoStore.getInstance().isCharging()) {
            tv.setText(R.string.C02002_02);
        } else {
            tv.setText(R.string.S02002_01);
        }
    }

    /**
     * Returns true only the first time it runs against this preference file, and records that at
     * once. ar_scan and ar_print share the flag, so whichever runs first gets the dialog and the
     * other does not.
     */
    private boolean shouldShowArDialog() {
        boolean result = getSharedPreferences(getLocalClassName(), MODE_PRIVATE).getBoolean("isShowArDialogBefore", false);
        if (!result) {
            getSharedPreferences(getLocalClassName(), MODE_PRIVATE).edit().putBoolean("isShowArDialogBefore", true).apply();
        }
        return !result;
    }

    /**
     * Each feature checks in order: permission, then free space, then job creation and navigation.
     * When requestPermission returns false nothing else runs here, and onRequestPermissionsResult
     * comes back with the stored id after a grant.
     */
    private void handleClick(int clickedId) {
        switch (clickedId) {
            case R.id.ar_scan:
                // Needs the 200 MB limit, as ar_print does; the gallery and card flows only need
                // 10 MB.
                if (requestPermission(Manifest.permission.CAMERA, requestCodeCamera)) {
                    if (checkStorageSufficient()) {                                            //磁盘空间足够
                        Logger.d("HomeActivity", "perform ar_scan click");
                        // The SDK singleton is initialized and given fresh listeners on every scan
                        // click.
                        HiARAPI hiARAPI = HiARAPI.getInstance();
                        hiARAPI.init(getApplicationContext());
                        // Maps the SDK screen's onStart and onStop to enterForeground and
                        // enterBackground, so this app's foreground state follows the AR screen.
                        hiARAPI.setActivityLifeListener(new ActivityLifeListener() {

                            @Override
                            public void onCreate() {
                                Logger.info("MainActivity", "onCreate: ActivityLifeListener");
                            }

                            @Override
                            public void onStart() {
                                Logger.info("MainActivity", "onStart: ActivityLifeListener");
                                enterForeground();
                            }

                            @Override
                            public void onResume() {
                                Logger.info("MainActivity", "onResume: ActivityLifeListener");
                            }

                            @Override
                            public void onPause() {
                                Logger.info("MainActivity", "onPause: ActivityLifeListener");
                            }

                            @Override
                            public void onStop() {
                                Logger.info("MainActivity", "onstop: ActivityLifeListener");
                                enterBackground();
                            }

                            @Override
                            public void onDestory() {
                                Logger.info("MainActivity", "onDestory: ActivityLifeListener");
                            }
                        });
                        // Recognition results use the application's external cache directory path.
                        hiARAPI.setRecoListener(new ArRecognitionListener(getApplication().getExternalCacheDir().toString()));
                        // shouldShowArDialog is evaluated here, so this call uses up the one-time
                        // AR dialog flag.
                        hiARAPI.startScan(null, getApplicationContext(), true, shouldShowArDialog());
                    }
                }
                break;
            case R.id.ar_print:
                if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCodeStorage)) {
                    if (checkStorageSufficient()) {   //磁盘空间足够
                        Logger.d("HomeActivity", "perform ar_print click");
                        // Print type 0 with no target activity. This flow opens
                        // VideoChooseActivity itself and does not call PrintJobManager.start.
                        PrintJob ar = new PrintJob.Builder()
                                .setPrintType(0)
                                .build();
                        PrintJobManager.getInstance().addJob(ar);
                        Intent intent = new Intent(this, VideoChooseActivity.class);
                        intent.putExtra("ShowArDialog", shouldShowArDialog());
                        startActivity(intent);
                        ActivityTransitions.applyTransition(this);
                    }
                }
                break;
            case R.id.album_print:
                if (checkAndRequestPermissions()) {
                    if (checkCacheSufficient()) {
                        Logger.d("HomeActivity", "perform album_print click");
                        // Type 1 targets AlbumGalleryActivity. The gallery mode argument is set
                        // after addJob and before start(this), so it is in place when the flow
                        // starts.
                        PrintJob ap = new PrintJob.Builder()
                                .setPrintType(1)
                                .setTargetActivity(AlbumGalleryActivity.class)
                                .build();
                        PrintJobManager.getInstance().addJob(ap);
                        Bundle args = new Bundle();
                        args.putInt("ARG_GALLERY_MODE", 0);
                        PrintJobManager.getInstance().setArguments(args);
                        PrintJobManager.getInstance().start(this);
                        ActivityTransitions.applyTransition(this);
                    }
                }
                break;
            case R.id.puzzle_print:
                if (checkAndRequestPermissions()) {
                    if (checkCacheSufficient()) {
                        Logger.d("HomeActivity", "perform puzzle_print click");
                        // Same steps as album printing, except type 4 and gallery mode 3.
                        PrintJob puzzle = new PrintJob.Builder()
                                .setPrintType(4)
                                .setTargetActivity(AlbumGalleryActivity.class)
                                .build();
                        PrintJobManager.getInstance().addJob(puzzle);
                        Bundle args = new Bundle();
                        args.putInt("ARG_GALLERY_MODE", 3);
                        PrintJobManager.getInstance().setArguments(args);
                        PrintJobManager.getInstance().start(this);
                        ActivityTransitions.applyTransition(this);
                    }
                }
                break;
            case R.id.credentials_print:
                if (checkAndRequestPermissions()) {
                    if (checkCacheSufficient()) {
                        Logger.d("HomeActivity", "perform credentials_print click");
                        // Type 2 with the gallery target, but with no setArguments call before
                        // start.
                        PrintJob cp = new PrintJob.Builder()
                                .setPrintType(2)
                                .setTargetActivity(AlbumGalleryActivity.class)
                                .build();
                        PrintJobManager.getInstance().addJob(cp);
                        PrintJobManager.getInstance().start(this);
                        ActivityTransitions.applyTransition(this);
                    }
                }
                break;
            case R.id.business_card_print:
                // No permission request; only the 10 MB cache check gates the card editor.
                if (checkCacheSufficient()) {
                    Logger.d("HomeActivity", "perform business_card_print click");
                    PrintJob bc = new PrintJob.Builder()
                            .setPrintType(3)
                            .build();
                    PrintJobManager.getInstance().addJob(bc);
                    startActivity(new Intent(this, CardEditActivity.class));
                    ActivityTransitions.applyTransition(this);
                }
                break;
            case R.id.btn_more:
                // Anchored on R.id.anchor at the end edge; item taps come back through
                // onMenuItemClick.
                PopupMenu popup = new PopupMenu(this, findViewById(R.id.anchor), Gravity.END);
                popup.inflate(R.menu.menu_home_toolbar);
                popup.setOnMenuItemClickListener(this);
                popup.show();
                break;
            // All four status-area views do the same thing: ask the presenter to resume print
            // jobs.
            case R.id.rounded_background:
            case R.id.battery:
            case R.id.status_text:
            case R.id.center_text:
                presenter.resumePrintJobs();
                break;
            case R.id.right_image:
                // Asks for location permission before handleDisconnect. A grant for
                // requestCodeLocation runs this case again.
                if (requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, requestCodeLocation)) {
                    presenter.handleDisconnect();
                }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped entirely while isScreenResumed() is false, and lastClickedId changes
        // only for accepted clicks.
        if (isScreenResumed()) {
            lastClickedId = v.getId();
            handleClick(v.getId());
        }
    }

    /**
     * Auto connection is stopped first. onActivityResult restarts it if the scan screen returns
     * anything but OK.
     */
    void startBleScan() {
        presenter.stopAutoConnection();
        startActivityForResult(new Intent(this, BleScanActivity.class), 6666);
    }

    /**
     * With Bluetooth on, this does the same as startBleScan. Otherwise it asks the user to enable
     * Bluetooth and does not open the scanner.
     */
    void connectOrScan() {
        if (presenter.isBluetoothEnabled()) {
            presenter.stopAutoConnection();
            startActivityForResult(new Intent(this, BleScanActivity.class), 6666);
        } else {
            showConnectionDialog();
        }
    }

    /**
     * False when no connection dialog is assigned.
     */
    boolean isConnectionDialogShowing() {
        return (connectionDialog != null) && connectionDialog.isShowingDialog();
    }

    /**
     * Does nothing while connectionDialog is null.
     */
    void setPositiveEnabled(boolean enabled) {
        if (connectionDialog != null) {
            if (enabled) {
                connectionDialog.enablePositive();
            } else {
                connectionDialog.disablePositive();
            }
        }
    }

    /**
     * status_text is set to the idle string first. updateBattery then runs with the lock cleared
     * and calls updateStatusText, which switches to the charging string if the device reports
     * charging.
     */
    void showConnectedState() {
        ((ImageView) findViewById(R.id.rounded_background)).setImageResource(R.drawable.green_rounded_background);
        findViewById(R.id.battery).setVisibility(View.VISIBLE);
        findViewById(R.id.center_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.status_text)).setText(R.string.S02002_01);
        findViewById(R.id.right_image).setVisibility(View.INVISIBLE);
        statusTextLocked = false;
        updateBattery();
        stopHighlight();
    }

    /**
     * The battery is set to GONE, freeing its space, and center text to INVISIBLE. right_image
     * shows the printer icon, and any CommonDialog tagged dialog is closed. statusTextLocked is
     * left as it was.
     */
    void showDisconnectedState() {
        ((TextView) findViewById(R.id.status_text)).setText(R.string.N02002_05);
        findViewById(R.id.battery).setVisibility(View.GONE);
        findViewById(R.id.center_text).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.rounded_background)).setImageResource(R.drawable.gray_rounded_background);
        findViewById(R.id.right_image).setVisibility(View.VISIBLE);
        ((CancelButton) findViewById(R.id.right_image)).setImageResource(R.drawable.ic_main_statusbutton_printer);
        dismissCommonDialog();
        stopHighlight();
    }

    /**
     * Alpha 0.3 with clicks off marks a card as unavailable.
     */
    private void disableView(View v) {
        v.setAlpha(0.3f);
        v.setClickable(false);
    }

    private void enableView(View v) {
        v.setClickable(true);
        v.setAlpha(1.0f);
    }

    void showWaitNum(int num) {
        ((TextView) findViewById(R.id.center_text)).setText(String.format(Locale.getDefault(), getString(R.string.print_wait_num), num));
    }

    void showQueueCount(int count) {
        ((TextView) findViewById(R.id.center_text)).setText(String.format(getString(R.string.S02002_07), count));
    }

    /**
     * Restarts animatorSet from its start values on each call.
     */
    public void startHighlight() {
        ((ImageView) findViewById(R.id.highlight)).setVisibility(View.VISIBLE);
        animatorSet.start();
    }

    void stopHighlight() {
        ((ImageView) findViewById(R.id.highlight)).setVisibility(View.INVISIBLE);
        // cancel is only called while the set is running; the image is hidden either way.
        if (animatorSet.isRunning()) {
            animatorSet.cancel();
        }

    }

    /**
     * setCenterText("") both blanks and shows center_text. The lock keeps battery updates from
     * replacing the printing status until showConnectedState clears it.
     */
    void showPrintingState() {
        ((TextView) findViewById(R.id.status_text)).setText(R.string.P02002_04);
        setCenterText("");
        statusTextLocked = true;
        startHighlight();
    }


    /**
     * Shown under tag dialog, so dismissCommonDialog can close it later. The negative handler is
     * empty, and the positive one asks the presenter to enable Bluetooth.
     */
    void showConnectionDialog() {
        new CommonDialog.Builder(this)
                .setMessage(R.string.M048_00)
                .setNegativeButton(R.string.M048_02, (dialog, id) -> {
                })
                .setPositiveButton(R.string.M048_01, (dialog, id) -> {
                    presenter.enableBluetooth();
                })
                .setAlignment(CommonDialog.Alignment.LEFT)
                .create().show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Dismisses any existing dialog-tagged CommonDialog first, so the storage dialog does not
     * stack on top of it.
     */
    void showStorageError() {
        dismissCommonDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M047_00)
                .setNegativeButton(R.string.M047_01, (dialogInterface, i) -> {
                })
                .create().show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The positive button opens the same store page as the buy_film menu item. home_error1 is also
     * the text showErrorByCode uses for -20.
     */
    void showErrorM022Dialog() {
        dismissCommonDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M022_00)
                .setPositiveButton(R.string.M022_02, (dialog, id) -> {
                    openBuyFilmPage();
                })
                .setNegativeButton(R.string.M022_01, null)
                .create().show(getSupportFragmentManager(), "dialog");
        setCenterTextRes(R.string.home_error1);
    }

    /**
     * home_error2 matches showErrorByCode for -23.
     */
    void showErrorM002Dialog() {
        dismissCommonDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M002_00)
                .setNegativeButton(R.string.M022_01, null)
                .create().show(getSupportFragmentManager(), "dialog");
        setCenterTextRes(R.string.home_error2);
    }

    /**
     * Uses tag dialog_invalid, which dismissCommonDialog does not look up. Later error dialogs and
     * showDisconnectedState therefore leave it open.
     */
    void showInvalidJobDialog() {
        dismissCommonDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M014_03)
                .setNegativeButton(R.string.M022_01, null)
                .setAlignment(CommonDialog.Alignment.LEFT)
                .create().show(getSupportFragmentManager(), "dialog_invalid");
    }

    /**
     * Tag dialog_get_paper_error is also outside dismissCommonDialog's lookup. home_error4 matches
     * code -25 in showErrorByCode.
     */
    void showErrorM015Dialog() {
        dismissCommonDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M015_00)
                .setNegativeButton(R.string.M022_01, null)
                .create().show(getSupportFragmentManager(), "dialog_get_paper_error");
        setCenterTextRes(R.string.home_error4);
    }

    /**
     * home_error6 matches showErrorByCode for -21.
     */
    void showErrorM008Dialog() {
        dismissCommonDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M008_00)
                .setNegativeButton(R.string.M008_01, null)
                .create().show(getSupportFragmentManager(), "dialog");
        setCenterTextRes(R.string.home_error6);
    }

    /**
     * Offers only a positive button with no listener. home_error7 matches showErrorByCode for -26.
     */
    void showErrorM029Dialog() {
        dismissCommonDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M029_00)
                .setPositiveButton(R.string.M029_01, null)
                .create().show(getSupportFragmentManager(), "dialog");
        setCenterTextRes(R.string.home_error7);
    }

    /**
     * Unlike the other error dialogs, this does not dismiss an existing one first, and back or
     * outside taps do not cancel it. Its dialog tag still lets dismissCommonDialog close it.
     */
    void showErrorM038Dialog() {
        new CommonDialog.Builder(this)
                .setMessage(R.string.M038_00)
                .setNegativeButton(R.string.M038_01, null)
                .setCancelable(false)
                .create().show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Skipped when the ability layer reports a BTC connection or a busy dialog is already held.
     */
    void showConnectingDialog() {
        Logger.info("HomeActivity", "showConnecting()");
        if (!ability.AbilityInterface.getInstance().isBtcConnected() && connectingDialog == null) {
            connectingDialog = new BusyDialog.Builder(getApplicationContext())
                    .setTitleRes(R.string.M018_00)
                    .setCancelable(false).build();
            connectingDialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    void hideConnectingDialog() {
        Logger.info("HomeActivity", "hideConnecting()");
        if (connectingDialog != null) {
            // dismissAllowingStateLoss lets this run after state is saved. Clearing the field lets
            // the next showConnectingDialog build a new dialog.
            connectingDialog.dismissAllowingStateLoss();
            connectingDialog = null;
        }
    }

    /**
     * Looks up only the fragment tagged dialog, and closes it only if it is a CommonDialog. Other
     * tags and other fragment types are left alone.
     */
    void dismissCommonDialog() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("dialog");
        if (f instanceof CommonDialog) {
            ((CommonDialog) f).dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("HomeActivity", "onActivityResult() ");
        // From the scan screen (6666), any result other than OK restarts auto connection.
        if (requestCode == 6666) {
            Logger.info("HomeActivity", "6666 resultCode: " + resultCode);
            if (resultCode != RESULT_OK) {
                presenter.startAutoConnection();
            } else {
                // An OK from the scanner turns status listening on, which replays lastStatus at
                // once.
                setStatusListening(true);
            }
        } else if (requestCode == 9991 && resultCode == RESULT_OK) { //user agreement page result
            // Removing the denial flag means checkUserDenied does not reopen the agreement on the
            // next launch. Auto connection then starts, and the launch dialog saves its checkbox
            // state as isCheckBoxChecked in the preferences file named after the package.
            getSharedPreferences("com.huawei.av80.printer_honor", MODE_PRIVATE).edit().remove("isUserDenied").apply();
            userDenied = false;
            presenter.startAutoConnection();
            new LaunchDialog.Builder(HomeActivity.this).setChecked(false, (btn, checked) -> getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("isCheckBoxChecked", checked).apply()).create().show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // -25 opens the paper dialog, which also sets home_error4 as center text. -24 opens the
        // invalid-job dialog, and other codes are ignored here.
        switch (status) {
            case -25:
                showErrorM015Dialog();
                break;
            case -24:
                showInvalidJobDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Starts at 12768, the code onErrorCodeChanged treats as its reset case. A
     * setStatusListening(true) before any printer event therefore closes the "dialog"
     * CommonDialog, empties the center text and refreshes the queue status.
     */
    private int lastStatus = 12768;
    /**
     * False until the scan screen returns OK. While false, onErrorCodeChanged still records codes
     * but shows nothing.
     */
    private boolean statusListening = false;

    /**
     * Both enabling and disabling replay lastStatus through onErrorCodeChanged. After disabling,
     * the replay only stores the same value back.
     */
    void setStatusListening(boolean enabled) {
        statusListening = enabled;
        onErrorCodeChanged(lastStatus);
    }

    @Override
    public void onErrorCodeChanged(int status) {
        Logger.info("HomeActivity", "onChanged:" + status);
        // The code is recorded before the listening check, so setStatusListening(true) can still
        // show a code that arrived while listening was off.
        lastStatus = status;
        if (statusListening) {
            switch (status) {
                // Four codes open dialogs that also set center text. 12696 sets only center text,
                // home_error9, the same text showErrorByCode uses for -27. Other codes change
                // nothing.
                case 12689:
                    showErrorM022Dialog();
                    break;
                case 12692:
                    showErrorM002Dialog();
                    break;
                case 12690:
                    showErrorM008Dialog();
                    break;
                case 12695:
                    showErrorM029Dialog();
                    break;
                case 12696:
                    setCenterTextRes(R.string.home_error9);
                    break;
                case 12768:
                    // Closes whichever CommonDialog holds the dialog tag, including the connection
                    // and M038 dialogs.
                    dismissCommonDialog();
                    setCenterText("");
                    presenter.updateQueueStatus();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets only center text, with no dialog. Codes -20, -23, -21, -25 and -26 give the same texts
     * as the M022, M002, M008, M015 and M029 dialogs, -27 matches code 12696, and -103 and -28
     * share home_error8. Unlisted codes leave the center text as it is.
     */
    void showErrorByCode(int errorCode) {
        switch (errorCode) {
            case -20:
                setCenterTextRes(R.string.home_error1);
                break;
            case -23:
                setCenterTextRes(R.string.home_error2);
                break;
            case -21:
                setCenterTextRes(R.string.home_error6);
                break;
            case -25:
                setCenterTextRes(R.string.home_error4);
                break;
            case -26:
                setCenterTextRes(R.string.home_error7);
                break;
            case -27:
                setCenterTextRes(R.string.home_error9);
                break;
            case -103:
            case -28:
                setCenterTextRes(R.string.home_error8);
                break;
            default:
                break;
        }
    }

}
