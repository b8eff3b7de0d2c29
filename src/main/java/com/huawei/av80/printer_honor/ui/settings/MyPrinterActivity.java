/*
 * Settings screen for the connected printer: it switches between a no-printer view, a connecting
 * view and a status list, and drives firmware upgrades. A MyPrinterPresenter created with this
 * activity does the connection and upgrade work, and the package-private show, dismiss and update
 * methods here render each step. The status list reports upgrade checks through onUpgradeCheck,
 * which may offer an upgrade that the presenter starts. The print queue's OTA flag stays set from
 * onCreate until onDestroy. Scan results return under request code 6666; results under 7777 go to
 * the presenter.
 */
package com.huawei.av80.printer_honor.ui.settings;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import ability.AbilityInterface;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.application.MyApplication;
import com.huawei.av80.printer_honor.adapter.DeviceStatusItems;
import com.huawei.av80.printer_honor.base.PrinterStatusAdapter;
import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.service.ConnectionService;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.connection.BleScanActivity;
import com.huawei.av80.printer_honor.ui.connection.BleScanListDivider;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.huawei.av80.printer_honor.widget.BusyDialog;
import com.huawei.av80.printer_honor.widget.CommonDialog;
import com.huawei.av80.printer_honor.widget.ConnectionDialog;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.huawei.av80.printer_honor.widget.ProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * Manage Connected Printer in the Settings
 */
public class MyPrinterActivity extends BaseActivity implements PrinterStatusAdapter.UpgradeCheckListener {

    /**
     * Dismissed by showPrinterListView only when it is non-null and visible.
     */
    ConnectionDialog transferDialog;
    /**
     * Null until showUpgradeDialog runs. updateUpgradeProgress, dismissUpgradeDialog and the
     * success, failure and retry dialogs all update or cancel it, so they must follow that call.
     */
    BusyDialog upgradeDialog;
    private MyPrinterPresenter printerController;
    private DeviceStatusItems printerAdapter;
    /**
     * Set by showConfirmProgressDialog and replaced on each call; dismissConfirmDialog,
     * updateConfirmProgress and showUpgradeDialog act on it, so they require that call first.
     */
    private ProgressDialog confirmDialog;
    private Toolbar toolbar;
    /**
     * Tracks whether bluetoothStateReceiver is registered, so onDestroy unregisters only a live
     * registration.
     */
    private boolean bluetoothReceiverRegistered;

    public MyPrinterActivity() {
        // The adapter is created with this activity before onCreate, so initRecyclerView can
        // attach it and register the upgrade listener.
        this.printerAdapter = new DeviceStatusItems(this);
    }

    /**
     * A single static toast is shared by all callers. It is created on the first call, with the
     * application context so that it keeps no activity, and then reused.
     */
    private static Toast toast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_printer);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        ((ImageView) this.findViewById(R.id.printer_image)).setColorFilter(getColor(R.color.darkGray));
        this.printerController = new MyPrinterPresenter(this);
        this.printerController.checkConnection();
        this.initRecyclerView();
        // Set for the lifetime of this screen and cleared again in onDestroy.
        PrintQueueHandler.getInstance().setOtaFlag(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrintQueueHandler.getInstance().setOtaFlag(false);
        if (bluetoothReceiverRegistered) {
            unregisterBluetoothReceiver();
        }
    }

    void registerBluetoothReceiver() {
        // This literal equals BluetoothAdapter.ACTION_STATE_CHANGED, the action the receiver
        // checks.
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(bluetoothStateReceiver, filter);
        bluetoothReceiverRegistered = true;
    }

    void unregisterBluetoothReceiver() {
        // Only valid while the receiver is registered, because unregistering twice throws
        // IllegalArgumentException. The receiver calls this itself once Bluetooth is on, and
        // onDestroy calls it when Bluetooth never came on.
        this.unregisterReceiver(bluetoothStateReceiver);
        bluetoothReceiverRegistered = false;
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = this.findViewById(R.id.recycleView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new BleScanListDivider(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(printerAdapter);
        this.printerAdapter.setUpgradeCheckListener(this);
    }

    void refreshPrinterList() {
        this.printerAdapter.refresh();
    }

    @Override
    public void onBackPressed() {
        // returnToHome starts HomeActivity with NEW_TASK and CLEAR_TOP and finishes this activity;
        // if HomeActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of stacking a new copy. The presenter is then told to release its work, and the
        // exit animation is applied.
        returnToHome();
        super.onBackPressed();
        printerController.onDestroy();
        ActivityTransitions.applyExitTransition(this);
    }

    private void returnToHome() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    void showConfirmProgressDialog() {
        // Built with the application context and shown through this activity's fragment manager
        // under the tag "dialog". Being non-cancelable, it closes only through its cancel button,
        // which asks the presenter to cancel the upgrade.
        confirmDialog = new ProgressDialog.Builder(getApplicationContext())
                .setMessage(R.string.M011_00)
                .setCancelListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        printerController.cancelUpgrade();
                    }
                })
                .setCancelable(false).create();
        confirmDialog.show(this.getSupportFragmentManager(), "dialog");
    }

    void showConfirmDialog() {
        CommonDialog dialog = new CommonDialog.Builder(getApplicationContext())
                .setMessage(R.string.M005_00)
                .setPositiveButton(R.string.M005_01, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setCancelable(false).create();
        dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    void dismissConfirmDialog() {
        confirmDialog.cancel();
    }

    void updateConfirmProgress(int progress) {
        confirmDialog.updateProgress(progress);
    }

    void updateUpgradeProgress(int progress) {
        upgradeDialog.setProgressValue(progress);
    }

    void showUpgradeDialog() {
        // The confirm progress dialog is closed first, so this call assumes
        // showConfirmProgressDialog ran before it.
        confirmDialog.cancel();

        upgradeDialog = new BusyDialog.Builder(getApplicationContext())
                .setTitleRes(R.string.M013_00).setCancelable(false).build();
        upgradeDialog.show(this.getSupportFragmentManager(), "dialog");
    }

    void showUpgradeSuccess() {
        upgradeDialog.cancel();
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setMessage(R.string.M004_00)
                .setPositiveButton(R.string.M004_01, (d, i) -> onBackPressed()).create();
        dialog.show(this.getSupportFragmentManager(), "upgradeSuccessDialog");
    }

    void showUpgradeFailure() {
        upgradeDialog.cancel();
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setMessage("\u6253\u5370\u673a\u5347\u7ea7\u5931\u8d25")
                .setPositiveButton(R.string.M006_01, (d, i) -> {
                }).setCancelable(false).create();
        dialog.show(this.getSupportFragmentManager(), "upgradeFailDialog");
    }

    void showUpgradeRetry() {
        upgradeDialog.cancel();
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setMessage(R.string.M006_00)
                .setPositiveButton(R.string.M006_01, (d, i) -> {
                    // On retry the stored printer info is cleared and the screen falls back to the
                    // no-printer view.
                    DeviceInfoStore.getInstance().clearPrinterInfo();
                    showNoPrinterView();
                }).setCancelable(false).create();
        dialog.show(this.getSupportFragmentManager(), "upgradeFailDialog");
    }

    void dismissUpgradeDialog() {
        upgradeDialog.cancel();
    }

    void showTransmitError() {
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setMessage("\u8d44\u6599\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u542f\u52a8\u6253\u5370\u673a\u3002")
                .setPositiveButton(R.string.M006_01, (d, i) -> {
                }).setCancelable(false).create();
        dialog.show(this.getSupportFragmentManager(), "transmitFwFailDialog");
    }

    /**
     * Registered only while waiting for Bluetooth to be turned on, and other states are ignored.
     * STATE_ON closes the "progressbar" fragment, starts the connection and unregisters the
     * receiver, which also clears the registration flag so onDestroy skips it.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            assert intent.getAction() != null;
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which falls to the default
                // branch.
                final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_ON:
                        dismissProgressDialog();
                        printerController.startConnection();
                        unregisterBluetoothReceiver();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        markResumed();
        Logger.d(MyPrinterActivity.class.getSimpleName(), "requestCode: " + requestCode);
        // An interrupted request delivers empty arrays, so the length check comes before reading
        // the first result. Only the location request code is handled, and only a grant starts the
        // connection.
        if (requestCode == requestCodeLocation && grantResults.length > 0) {
            Logger.d(MyPrinterActivity.class.getSimpleName(), "grantResults: " + grantResults[0]);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                printerController.startConnection();
            }
        }
    }

    /**
     * If the shared toast already exists, only its text and duration change, so repeated calls
     * replace the message instead of queueing new toasts; a hidden one is shown again.
     */
    public static void showToast(Context context, String msg, int time) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), msg, time);
            toast.show();
        } else {
            toast.setText(msg);
            toast.setDuration(time);
            if (!toast.getView().isShown()) {
                toast.show();
            }
        }
    }

    private void checkFirmwareVersion() {
        // Version strings are compared as text, character by character: "00.1A00" is below
        // "00.22F0" because '1' < '2' at the fourth position, which produces the fixed warning
        // dialog instead of any upgrade.
        if (DeviceInfoStore.getInstance().getFirmwareVersion().compareTo("00.22F0") < 0) {
            (new CommonDialog.Builder(this.getApplicationContext()))
                    .setTitle("Warning")
                    .setMessage("\u8acb\u5148\u4f7f\u7528HATKXX0_Android_20180926_v1.0.0.102_0.58.20.apk\u66f4\u65b0FW(Printer FW 0.22F0 + BT FW 0.24F0)\u7248\u672c")
                    .setPositiveButton("OK", (dialog, id) -> dialog.cancel()).setCancelable(false).create().show(this.getSupportFragmentManager(), "dialog");
        } else if (PrintQueueHandler.getInstance().isPrintingFlag() || PrintQueueHandler.getInstance().isSendingFlag()) {
            showPrintQueueBusy();
        } else {
            // Both sides are uppercased so hex letters compare regardless of case: a firmware
            // "00.7c00" becomes "00.7C00", which is below "00.7D00", so the upgrade offer appears.
            // The second module alone being below "00.7500" is also enough.
            if (DeviceInfoStore.getInstance().getFirmwareVersion().toUpperCase()
                    .compareTo("00.7D00".toUpperCase()) < 0
                    || DeviceInfoStore.getInstance().getSecondModuleVersion().toUpperCase()
                    .compareTo("00.7500".toUpperCase()) < 0) {
                CommonDialog.Builder builder = new CommonDialog.Builder(this.getApplicationContext());
                // size of the bundled firmware file in MB
                DecimalFormat df = new DecimalFormat("##0.00");
                InputStream ftkStream;
                float ftkSize = 0;
                try {
                    ftkStream = this.getResources().openRawResource(R.raw.fw07d00);
                    if (ftkStream != null) {
                        // available() gives a byte count that is divided twice by 1024, so
                        // 1,572,864 bytes becomes 1.5 and is printed as "1.50" by the ##0.00
                        // pattern. On an IOException the size stays 0 and the message shows 0.00
                        // MB.
                        ftkSize = (float) ftkStream.available() / 1024 / 1024;
                        ftkStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String strDisplayMessage;
                // The beta message also lists the two threshold versions after the version number.
                if (DisplayUtils.isBeta) {
                    strDisplayMessage = getString(R.string.M010_01) + " 1.0.0.130 (00.7D00+00.7500)\n" +
                            getString(R.string.M010_02) + " " + df.format(ftkSize) + " MB\n\n" +
                            getString(R.string.M010_04) + "\n"
                            + "1. \u4f18\u5316\u6253\u5370\u4f53\u9a8c";
                } else {
                    strDisplayMessage = getString(R.string.M010_01) + " 1.0.0.130\n" +
                            getString(R.string.M010_02) + " " + df.format(ftkSize) + " MB\n\n" +
                            getString(R.string.M010_04) + "\n"
                            + "1. \u4f18\u5316\u6253\u5370\u4f53\u9a8c";
                }

                builder.setTitle(R.string.M010_00)
                        .setMessage(strDisplayMessage)
                        .setNegativeButton(R.string.M010_07,
                                (dialog, id) -> dialog.cancel()
                        )
                        .setPositiveButton(R.string.M010_06, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // The connection is checked again when the button is pressed; if
                                // it dropped while the dialog was open, the dialog just closes.
                                if (AbilityInterface.getInstance().isBtcConnected()) {
                                    printerController.startUpgrade();
                                }
                            }
                        }).setAlignment(CommonDialog.Alignment.LEFT).setCancelable(true).create().show(this.getSupportFragmentManager(), "dialog");
            } else {
                // Both modules are at or above their thresholds, so only the T002 toast is shown.
                showToast(this, getString(R.string.T002), Toast.LENGTH_SHORT);
            }
        }
    }

    void showConnectionError() {
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setMessage(R.string.M046_00).setNegativeButton(R.string.M046_01, (d, i) -> {
                }).create();
        dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    void dismissProgressDialog() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("progressbar");
        // instanceof is false for a missing fragment, so nothing happens when no progress bar is
        // shown. dismissAllowingStateLoss avoids an IllegalStateException when the broadcast
        // arrives after the activity has saved its state.
        if (fragment instanceof ProgressBarDialog) {
            final ProgressBarDialog dialogFragment = (ProgressBarDialog) fragment;
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onUpgradeCheck(int stateId) {
        // Only state 5 triggers the firmware check; the adapter's other states are ignored here.
        switch (stateId) {
            case 5:
                checkFirmwareVersion();
                break;
            default:
                break;
        }
    }

    private void showPrintQueueBusy() {
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setMessage(R.string.print_queue_busy).setNegativeButton(R.string.M006_01, (d, i) -> {
                }).create();
        dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    @SuppressLint("StringFormatInvalid")
    void showPrinterInfoDialog() {
        // The message is formatted with the stored device name; only the positive button acts,
        // asking the presenter to disconnect.
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setMessage(this.getString(R.string.M003_00, DeviceInfoStore.getInstance().getDeviceName()))
                .setNegativeButton(R.string.M003_02, (d, i) -> {
                })
                .setPositiveButton(R.string.M003_01, (d, i) -> printerController.disconnectPrinter()).create();
        dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    void showNoPrinterView() {
        this.findViewById(R.id.recycleView).setVisibility(View.INVISIBLE);
        ((Button) this.findViewById(R.id.my_printer_button)).setText(R.string.M01003_13);
        this.findViewById(R.id.printer_image).setVisibility(View.VISIBLE);
        this.findViewById(R.id.printer_text).setVisibility(View.VISIBLE);
        this.findViewById(R.id.my_printer_button).setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the other two views, this leaves the list's and the button's visibility as they were.
     */
    void showConnectingView() {
        ((Button) this.findViewById(R.id.my_printer_button)).setText(R.string.M01003_10);
        this.findViewById(R.id.printer_image).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.printer_text).setVisibility(View.INVISIBLE);
    }

    void showPrinterListView() {
        this.findViewById(R.id.recycleView).setVisibility(View.VISIBLE);
        ((Button) this.findViewById(R.id.my_printer_button)).setText(R.string.M01003_10);
        this.findViewById(R.id.printer_image).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.printer_text).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.my_printer_button).setVisibility(View.VISIBLE);
        // A visible transfer dialog is closed before the list is refreshed, using dismissal that
        // tolerates saved state.
        if (transferDialog != null && transferDialog.isVisible()) {
            transferDialog.dismissAllowingStateLoss();
        }

        this.printerAdapter.refresh();
    }

    public void onClick(View view) {
        // Every click routed here, whatever the view, starts a connection attempt.
        printerController.startConnection();
    }

    void startBleScanOrPermission() {
        if (printerController.isBluetoothEnabled()) {
            // A running auto-connect service is stopped before scanning; startAutoConnection
            // restarts it if the scan does not return RESULT_OK.
            if (ConnectionSettings.getInstance().isAutoConnectEnabled()) {
                Intent intent = new Intent(this, ConnectionService.class);
                stopService(intent);
            }
            startActivityForResult(new Intent(this, BleScanActivity.class), 6666);
            ((MyApplication) this.getApplication()).setCurrentActivityName("ui.connection.BleScanActivity");
        } else {
            // With Bluetooth off, the dialog lets the user enable it through the presenter, and
            // the receiver continues the connection once the adapter reports STATE_ON.
            showPermissionDialog();
            this.registerBluetoothReceiver();
        }
    }

    void showPermissionDialog() {
        CommonDialog dialog = new CommonDialog.Builder(this).setMessage(R.string.M048_00)
                .setNegativeButton(R.string.M048_02, (d, i) -> {
                }).setPositiveButton(R.string.M048_01, (d, i) -> printerController.enableBluetooth())
                .setAlignment(CommonDialog.Alignment.LEFT).create();
        dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    /**
     * Opens this app's page in the system settings, where permissions can be granted.
     */
    void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    private void startAutoConnection() {
        // (re)start the auto-connection service when no printer is connected
        if (!AbilityInterface.getInstance().isBtcConnected() && ConnectionSettings.getInstance().isAutoConnectEnabled()) {
            Intent intent = new Intent(this, ConnectionService.class);
            // Stopping before starting forces a fresh start when the service is already running.
            if (this.isConnectionServiceRunning()) {
                Logger.d(MyPrinterActivity.class.getSimpleName(),
                        "ConnectionService already running, stop service first");
                stopService(intent);
            }
            Logger.info(MyPrinterActivity.class.getSimpleName(), "startAutoConnection service");
            startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6666 is the scan launched by startBleScanOrPermission. RESULT_OK shows the printer list,
        // and any other result shows the no-printer view and restarts auto-connection.
        if (requestCode == 6666) {
            if (resultCode == RESULT_OK) {
                this.showPrinterListView();
            } else {
                this.showNoPrinterView();
                this.startAutoConnection();
            }
        } else if (requestCode == 7777) {
            // Results for request code 7777 are handed to the presenter unchanged.
            printerController.onConnectResult(resultCode);
        }
    }
}
