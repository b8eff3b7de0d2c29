/*
 * Drives the printer settings screen: it picks the no-printer, connecting or printer-list view
 * from a static connection flag, and sends commands through Command.Builder whose reply lambdas
 * update the activity. The upgrade path runs startUpgrade, then queryPrinterStatus, then
 * startFirmwareUpgrade, whose OtaTask transfers the firmware and on completion hands over to
 * startUpgradeFw. PrintQueueHandler.startOta is called before the transfer, and cancelOta is
 * called from cancelUpgrade and from the OTA failure and the upgrade success, failure and dismiss
 * callbacks. Disconnecting also goes through a status query before DeviceInfoStore is cleared, and
 * the BasePresenter connect and permission callbacks keep the flag and views in step.
 */
package com.huawei.av80.printer_honor.ui.settings;

import ability.core.Messages;
import app.event.BusEvent;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.huawei.av80.printer_honor.base.BasePresenter;
import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.task.FirmwareUpgradeTask;
import com.huawei.av80.printer_honor.task.OtaTask;
import com.huawei.av80.printer_honor.command.Command;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.service.ConnectionService;
import com.huawei.av80.printer_honor.ui.home.TransmissionTask;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;

public class MyPrinterPresenter extends BasePresenter {
    /**
     * Set by startFirmwareUpgrade; cancelUpgrade calls cancel on it, so startFirmwareUpgrade must
     * have run first.
     */
    private OtaTask otaTask;

    private MyPrinterActivity activity;
    /**
     * Holds what BluetoothAdapter.enable() returned in enableBluetooth; onConnectResult clears it
     * when the result is 0.
     */
    private boolean btEnabledByApp = false;

    /**
     * Static, so every presenter instance shares it. The constructor overwrites it from
     * AbilityInterface.isBtcConnected(), and the connect and disconnect callbacks also write it.
     */
    private static boolean connected = false;

    public MyPrinterPresenter(MyPrinterActivity activity) {
        super();

        this.activity = activity;
        connected = ability.AbilityInterface.getInstance().isBtcConnected();
    }

    /**
     * When connected, the dialog tagged "progressbar" (the tag dismissProgress looks up) and the
     * connecting view stay until queryTotalPrinted gets a successful reply and switches to the
     * printer list; otherwise the no-printer view shows at once.
     */
    void checkConnection() {
        if (connected) {
            // show progress bar
            new ProgressBarDialog().show(activity.getSupportFragmentManager(), "progressbar");
            activity.showConnectingView();
            queryTotalPrinted();
        } else {
            activity.showNoPrinterView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only a reply result of 0 stores the count, closes the progress dialog and shows the printer
     * list; any other result leaves the progress dialog and connecting view on screen.
     */
    private void queryTotalPrinted() {
        Logger.info("MyPrinterPresenter", "getTotalPrinted");
        Messages.TotalPrintedResponse request = new Messages.TotalPrintedResponse();

        new Command.Builder()
                .request(request)
                .expect(12805)
                .onResponse(response -> {
                   // The reply comes as a BusEvent whose data is cast to
                   // Messages.TotalPrintedRequest.
                   Messages.TotalPrintedRequest totalPrinted = (Messages.TotalPrintedRequest) ((BusEvent) response).getData();
                   if (totalPrinted.getResult() == 0) {
                       Logger.info("MyPrinterPresenter", "getTotalPrinted: " + totalPrinted.getValue());
                       DeviceInfoStore.getInstance().setTotalPrinted(totalPrinted.getValue());
                       // dismiss progress bar
                       dismissProgress();
                       // show printer's info and update
                       activity.showPrinterListView();
                   }
                })
                .build()
                .execute();
    }

    /**
     * Status 10 shows the connection error. Any other status shows the transfer progress dialog
     * and starts the firmware upgrade right away.
     */
    private void queryPrinterStatus() {
        Messages.PrinterStatusResponse request = new Messages.PrinterStatusResponse();
        // setEnabled(true) is set here; disconnectPrinter sends the same message type without it.
        request.setEnabled(true);

        new Command.Builder()
                .request(request)
                .expect(12801)
                .onResponse(response -> {
                    Messages.PrinterStatusRequest printerStatus = (Messages.PrinterStatusRequest) ((BusEvent) response).getData();
                    // Only getLow() of the status is compared with 10.
                    int status = printerStatus.getLow();

                    if (status == 10) {
                        activity.showConnectionError();
                    } else {
                        // Opens before startFirmwareUpgrade, whose progress listener reports
                        // through activity.updateConfirmProgress.
                        activity.showConfirmProgressDialog();
                        startFirmwareUpgrade();
                    }
                })
                .build()
                .execute();
    }

    /**
     * When already connected only the printer info dialog opens. Otherwise the scan starts only if
     * requestPermission returns true for coarse location, and with auto-connect on,
     * ConnectionService is stopped first so it is not running when the scan begins.
     */
    void startConnection() {
        if(connected) {
            activity.showPrinterInfoDialog();
        } else {
            if (activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, MyPrinterActivity.requestCodeLocation)) {
                if (ConnectionSettings.getInstance().isAutoConnectEnabled()) {
                    Intent intent = new Intent(activity, ConnectionService.class);
                    activity.stopService(intent);
                }
                activity.startBleScanOrPermission();
            }
        }
    }

    /**
     * Status 10 shows the connection error and changes nothing; any other status runs the numbered
     * steps in order, so the shared flag is cleared before any stored state is touched.
     */
    void disconnectPrinter() {
        // Check printer status first
        Messages.PrinterStatusResponse request = new Messages.PrinterStatusResponse();

        new Command.Builder()
                .request(request)
                .expect(12801)
                .onResponse(response -> {
                    Messages.PrinterStatusRequest printerStatus = (Messages.PrinterStatusRequest) ((BusEvent) response).getData();
                    int status = printerStatus.getLow();

                    if (status == 10) {
                        activity.showConnectionError();
                    } else {
                        // 1. connected flag
                        connected = false;
                        // 2. reset info for connection
                        DeviceInfoStore.getInstance().resetConnectionState();

                        // wait before clearing the printer info
                        try {
                            // Blocks the thread running this reply callback for one second between
                            // resetting the connection state and clearing the printer info; an
                            // interrupt is only printed and the later steps still run.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // 3. clear printer info
                        DeviceInfoStore.getInstance().clearPrinterInfo();
                        // 4. save the app info
                        DeviceInfoStore.getInstance().saveAppInfo(activity.getApplication(), activity.getPackageName());

                        // 5. display no printer connected view
                        activity.showNoPrinterView();
                    }
                })
                .build()
                .execute();
    }

    /**
     * Up to a battery level of 2 the user only sees the M005 notice. From 3 on, the printer status
     * is queried, which may start the upgrade.
     */
    void startUpgrade() {
        // No command is sent to read the battery here; the level comes from DeviceInfoStore as
        // last stored.
        if (DeviceInfoStore.getInstance().getBatteryLevel() <= 2) {
            activity.showConfirmDialog();
        } else {
            queryPrinterStatus();
        }
    }

    /**
     * Puts the print queue into OTA mode, then wires three callbacks before execute starts the
     * task: only the first progress value reaches the activity, a completed transfer opens the
     * upgrade dialog and starts startUpgradeFw, and the OTA listener closes the confirm dialog, on
     * failure also showing the transmit error and calling cancelOta. A transmission error code is
     * ignored.
     */
    void startFirmwareUpgrade() {
        PrintQueueHandler.getInstance().startOta();

        // set OTA task
        otaTask = new OtaTask(activity);

        // set progress listener
        otaTask.setProgressListener(values -> activity.updateConfirmProgress(values[0]));

        // set transmission callback
        otaTask.setTransmissionCallback(new TransmissionTask.TransmissionCallback() {
            @Override
            public void onComplete() {
                activity.showUpgradeDialog();
                startUpgradeFw();
            }

            @Override
            public void onError(int errCode) {}
        });

        // set listener for ota process
        otaTask.setOtaListener(new OtaTask.OtaListener() {
            @Override
            public void onSuccess() {
                activity.dismissConfirmDialog();
            }

            @Override
            public void onFailure() {
                activity.dismissConfirmDialog();
                activity.showTransmitError();
                PrintQueueHandler.getInstance().cancelOta();
            }
        });

        // start ota
        otaTask.execute();
    }

    /**
     * Must run after startFirmwareUpgrade has set otaTask; the NAK and cancelOta follow the cancel
     * call in that order.
     */
    void cancelUpgrade() {
        otaTask.cancel(true);
        // the printer drops the firmware and the printer-mode machine leaves its firmware state
        ability.AbilityInterface.getInstance().sendEvent(new Messages.NakResponse());
        PrintQueueHandler.getInstance().cancelOta();
    }

    /**
     * Second stage, started from the transfer's onComplete. Success, failure and dismiss each call
     * cancelOta; onRetry only updates the view and leaves the queue in OTA mode.
     */
    private void startUpgradeFw() {
        FirmwareUpgradeTask firmwareUpgrade = new FirmwareUpgradeTask();

        firmwareUpgrade.setListener(new FirmwareUpgradeTask.FirmwareUpgradeListener() {
            @Override
            public void onSuccess() {
                activity.showUpgradeSuccess();
                // the jobs the upgrade took offline go back to the queue
                PrintQueueHandler.getInstance().cancelOta();
            }

            @Override
            public void onProgress(int percent) {
                activity.updateUpgradeProgress(percent);
            }

            @Override
            public void onFailure() {
                Logger.info("MyPrinterPresenter", "startUpgradeFw() onFail()");
                activity.showUpgradeFailure();
                PrintQueueHandler.getInstance().cancelOta();
            }

            @Override
            public void onRetry() {
                activity.showUpgradeRetry();
            }

            @Override
            public void onDismiss() {
                activity.dismissUpgradeDialog();
                PrintQueueHandler.getInstance().cancelOta();
            }
        });

        firmwareUpgrade.execute();
    }

    /**
     * False both when the device has no Bluetooth adapter and when the adapter is off.
     */
    boolean isBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return (btAdapter != null && btAdapter.isEnabled());
    }

    /**
     * enable() reports whether turning Bluetooth on has started, not that it is already on; that
     * result is kept in btEnabledByApp. Without an adapter only a log line is written.
     */
    void enableBluetooth() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            btEnabledByApp = btAdapter.enable();
            Logger.d("MyPrinterPresenter", "Enable BT back, result: " + btEnabledByApp);
        } else {
            Logger.info("MyPrinterPresenter", "Get BluetoothAdapter NULL!");
        }
    }

    /**
     * Only result 0 clears btEnabledByApp; any other result keeps its value.
     */
    void onConnectResult(int result) {
        if (result == 0) {
            btEnabledByApp = false;
        }
    }

    @Override
    protected void onConnected() {
        // Goes straight to the printer list, without the total-printed query that checkConnection
        // makes.
        connected = true;
        activity.showPrinterListView();
    }

    @Override
    protected void onDisconnected() {
        // Closes both tagged dialogs after switching views, so no progress or hint dialog stays
        // over the no-printer view.
        connected = false;
        activity.showNoPrinterView();
        dismissProgress();
        dismissHintDialog();
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the activity state was saved; a
     * missing fragment is skipped.
     */
    private void dismissProgress() {
        ProgressBarDialog dialog = (ProgressBarDialog) activity.getSupportFragmentManager().findFragmentByTag("progressbar");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private void dismissHintDialog() {
        // Same lookup for the fragment tagged "dialog", cast to the support DialogFragment.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * The app settings open only when the permission was not granted.
     */
    @Override
    protected void onPermissionResult(boolean isGranted, int requestCode) {
        // The base handling runs first; onPermissionDenied and onPermissionBlocked open the same
        // settings screen.
        super.onPermissionResult(isGranted, requestCode);
        if (!isGranted) {
            activity.openAppSettings();
        }
    }

    @Override
    protected void onPermissionDenied() {
        activity.openAppSettings();
    }

    @Override
    protected void onPermissionBlocked() {
        activity.openAppSettings();
    }

    @Override
    protected void onResume() {

    }

    @Override
    protected void onPause() {

    }
}
