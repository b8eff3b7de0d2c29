/*
 * Routes app start from two stored flags. A first run shows a three-page guide and then the
 * contract screen. A returning user who never accepted the contract goes straight to the contract.
 * With both flags set, HomeActivity opens at once. Accepting the contract saves the flag, shows a
 * checkbox dialog, hides the guide views and reveals the start button, whose onClick opens home.
 * Opening home also starts a 3000 ms DelayedTask, but only when DisplayUtils is enabled and all
 * four checked permissions are granted.
 */
package com.huawei.av80.printer_honor.ui.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.GuidePagerAdapter;
import com.huawei.av80.printer_honor.task.DelayedTask;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.settings.ContractActivity;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.StorageUtils;
import com.huawei.av80.printer_honor.widget.LaunchDialog;

/**
 * App开启向导和协议确认
 */
public class LaunchActivity extends BaseActivity {
    /**
     * Kept static and loaded in onCreate, so onStart can choose the slide transition from it.
     */
    private static boolean playedBefore = false;
    private static boolean contractOk = false;
    /**
     * Matched in onActivityResult to recognise the contract screen's result.
     */
    private static int contractRequestCode = 9990;
    /**
     * Page index updated by onPageSelected and read by the next button.
     */
    private int currentPage = 0;
    private int uiFlags = 34952;
    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        Logger.info("LaunchActivity", "Version: 1.0.0.134");
        Logger.info("LaunchActivity", "Internal version: 10.024.00");
        DisplayUtils.init();
        // Both flags come from preferences named after the local class name, read again on each
        // creation.
        playedBefore = getSharedPreferences(getLocalClassName(), MODE_PRIVATE).getBoolean("isPlayedBefore", false);
        contractOk = getSharedPreferences(getLocalClassName(), MODE_PRIVATE).getBoolean("isContractOK", false);
        if (playedBefore && contractOk) {
            openHome();
        } else if (playedBefore && !contractOk) {
            startContractActivity();
        } else {
            // Only the first-run branch initialises StorageUtils and builds the guide pager.
            StorageUtils.init(this);
            TextView next = findViewById(R.id.next_step);
            viewPager = findViewById(R.id.viewPager);
            pagerAdapter = new GuidePagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    // Page 0 sets no label, so swiping back to it keeps the page-1 text.
                    if (currentPage == 1) {
                        next.setText("下一步");
                    } else if (currentPage == 2) {
                        next.setText("开始体验");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            next.setOnClickListener(view -> {
                // Next advances 0 to 1 to 2 with animation; on page 2 it finishes the guide
                // instead.
                switch (currentPage) {
                    case 0:
                        viewPager.setCurrentItem(1, true);
                        break;
                    case 1:
                        viewPager.setCurrentItem(2, true);
                        break;
                    case 2:
                        finishGuide();
                        break;
                    default:
                        break;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover the return-visit paths, where the pager and adapter are never
        // built.
        if (pagerAdapter != null) {
            pagerAdapter.releaseImages();
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so the immersive full-screen flags are restored whenever the
        // activity comes back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The contract slide animation is used only once the guide has been played.
        if (playedBefore) {
            overridePendingTransition(R.anim.contract_in_right, R.anim.contract_out_left);
        }
    }

    /**
     * 弹出协议页面
     */
    private void finishGuide() {
        // The played flag is saved before the contract opens, so leaving without accepting resumes
        // at the contract on the next launch.
        markPlayedBefore();
        startContractActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == contractRequestCode) {
            // Any other result leaves the guide screen as it is.
            if (resultCode == RESULT_OK) {
                saveContractAccepted();
                showCheckboxDialog();
                hidePagerViews();
                showStartHint();
            }
        }
    }

    /**
     * Only changes visibility of the hint views and the start button.
     */
    private void showStartHint() {
        findViewById(R.id.bluecard_hint).setVisibility(View.VISIBLE);
        findViewById(R.id.bluecard_hint_title).setVisibility(View.VISIBLE);
        findViewById(R.id.bluecard_hint_content).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_start_now).setVisibility(View.VISIBLE);
    }

    public void onClick(View view) {
        openHome();
    }

    private void markPlayedBefore() {
        getSharedPreferences(getLocalClassName(), MODE_PRIVATE).edit().putBoolean("isPlayedBefore", true).apply();
        playedBefore = true;
    }

    private void saveContractAccepted() {
        getSharedPreferences(getLocalClassName(), MODE_PRIVATE).edit().putBoolean("isContractOK", true).apply();
    }

    private void showCheckboxDialog() {
        LaunchDialog.Builder builder = new LaunchDialog.Builder(this);
        // The checkbox state goes to preferences named after the package, not the file holding the
        // launch flags. It starts unchecked and is written on every toggle.
        builder.setChecked(false, (compoundButton, checked) -> getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("isCheckBoxChecked", checked).apply()).create().show(getSupportFragmentManager(), "dialog");
    }

    private void hidePagerViews() {
        findViewById(R.id.viewPager).setVisibility(View.INVISIBLE);
        findViewById(R.id.next_step).setVisibility(View.INVISIBLE);
        // The indicator is hidden in a posted runnable, so the change happens on a later pass of
        // the message loop rather than immediately.
        findViewById(R.id.pageIndicatorView).post(() -> findViewById(R.id.pageIndicatorView).setVisibility(View.INVISIBLE));
    }

    private boolean hasRequiredPermissions() {
        // All four permissions must be granted; each result is logged.
        boolean haveLocationPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean haveExternalWritePermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean haveExternalReadPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean haveCameraPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        Logger.info("LaunchActivity", "ACCESS_COARSE_LOCATION: " + haveLocationPermission);
        Logger.info("LaunchActivity", "WRITE_EXTERNAL_STORAGE: " + haveExternalWritePermission);
        Logger.info("LaunchActivity", "READ_EXTERNAL_STORAGE: " + haveExternalReadPermission);
        Logger.info("LaunchActivity", "CAMERA: " + haveCameraPermission);

        return haveLocationPermission && haveExternalWritePermission && haveExternalReadPermission && haveCameraPermission;
    }

    private void startDelayedTask() {
        DelayedTask timer = new DelayedTask(getApplicationContext(), 3000);
        timer.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the grant results are, the start button becomes clickable again.
        findViewById(R.id.btn_start_now).setClickable(true);
    }

    private void startContractActivity() {
        Intent intent = new Intent(this, ContractActivity.class);
        startActivityForResult(intent, contractRequestCode);
    }

    private void openHome() {
        // Without DisplayUtils enabled or the permissions, only the delayed task is skipped. Home
        // still opens, and finish() keeps this activity off the back stack.
        if (DisplayUtils.enabled && hasRequiredPermissions()) {
            startDelayedTask();
        }
        Intent intent = new Intent(LaunchActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }
}
