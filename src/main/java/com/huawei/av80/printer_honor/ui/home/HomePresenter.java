/*
 * Presenter behind the home screen that decides when to start or stop the background
 * ConnectionService and keeps the stored paired-printer list in step with the phone's bonded
 * Bluetooth devices. It also turns connection and bus events into view updates.
 * startAutoConnection runs through a chain of guards. When Bluetooth is off, it registers a
 * state-change receiver whose STATE_ON branch later calls onBtSwitchOn, which resumes scanning or
 * auto connection. Connection callbacks query printer status through a Command and then refresh
 * the queue display via updateQueueStatus. onDestroy clears the view, so asynchronous Command
 * responses check it for null first.
 */
package com.huawei.av80.printer_honor.ui.home;

import ability.AbilityInterface;
import ability.bt.model.btc.entity.BtcDevice;
import ability.core.Messages;
import app.event.BusEvent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.huawei.av80.printer_honor.application.MyApplication;
import com.huawei.av80.printer_honor.command.Command;
import com.huawei.av80.printer_honor.command.EventWatcher;
import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.base.BasePresenter;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.service.ConnectionService;
import com.huawei.av80.printer_honor.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HomePresenter extends BasePresenter {
    private HomeActivity view;
    //蓝牙连接接口
    private AbilityInterface connectionManager = AbilityInterface.getInstance();
    //蓝牙广播接收器
    private BroadcastReceiver btReceiver = null;
    //是否通过App打开蓝牙
    private boolean enabledByApp = false;
    //发送进度监听
    private EventWatcher.Watch progressWatch;

    HomePresenter(HomeActivity activity) {
        view = activity;
    }

    /**
     * Guards are checked in order, and a failing one only logs. The Bluetooth-off case also
     * registers the receiver, so switching Bluetooth on retries through onBtSwitchOn. When every
     * guard passes, the paired list is refreshed first, because the service starts only if paired
     * devices remain after that refresh.
     */
    void startAutoConnection() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(view, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("HomePresenter", "Auto connection not start: Not have location permission.");
        } else if (view.isUserDenied()) {
            Logger.d("HomePresenter", "Auto connection not start: User denied permission.");
        } else if (!isBluetoothEnabled()) {
            Logger.d("HomePresenter", "Auto connection not start: Bluetooth not enable");
            registerBtReceiver();
        } else if (view.isConnectionDialogShowing()) {
            Logger.d("HomePresenter", "Auto connection not start: Connection dialog showing");
        } else if (!((MyApplication) view.getApplication()).canStartAutoConnect()) {
            Logger.d("HomePresenter", "Auto connection not start: BleScanActivity working");
        } else if (AbilityInterface.getInstance().isBtcConnected()) {
            Logger.d("HomePresenter", "BTC connected, no need to auto connection");
        } else {
            updatePairedList();
            if (ConnectionSettings.getInstance().hasPairedDevices()) {
                Intent intent = new Intent(view, ConnectionService.class);
                // A running service is stopped before startService, so it goes through a fresh
                // start instead of only receiving a second start request.
                if (view.isConnectionServiceRunning()) {
                    Logger.info("HomePresenter", "ConnectionService already running, stop service first");
                    view.stopService(intent);
                }

                Logger.d("HomePresenter", "startAutoConnection service");
                view.startService(intent);
            } else {
                Logger.d("HomePresenter", "No paired devices, stop auto connection");
            }

        }
    }

    /**
     * The connecting dialog is always hidden. The service is stopped only while no BTC link exists
     * and paired devices are stored, so a connected session keeps it running.
     */
    void stopAutoConnection() {
        Logger.d("HomePresenter", "stopAutoConnection");
        view.hideConnectingDialog();
        if (!AbilityInterface.getInstance().isBtcConnected()) {
            if (ConnectionSettings.getInstance().hasPairedDevices()) {
                Intent intent = new Intent(view, ConnectionService.class);
                view.stopService(intent);
            }
        }

    }

    /**
     * 更新配对列表：移除手机已配对列表中不存在的设备，加入符合条件的打印机设备
     */
    private void updatePairedList() {
        // A null list means Bluetooth is off, and then the stored list is left untouched.
        List<BtcDevice> bondedDevices = getBondedBluetoothDevices();
        if (bondedDevices != null) {
            // Stored addresses the phone no longer bonds are gathered here and removed only after
            // the loop over the stored set has finished.
            List<String> removedAddresses = new ArrayList<>();
            Set<String> pairedAddresses = ConnectionSettings.getInstance().getPairedDevices();

            for (String address : pairedAddresses) {
                if (!containsAddress(bondedDevices, address)) {
                    removedAddresses.add(address);
                }
            }

            if (!removedAddresses.isEmpty()) {
                Logger.info("HomePresenter", "Some device not included in phone paired list, list size: " + bondedDevices.size());

                for (String address : removedAddresses) {
                    Logger.info("HomePresenter", "remove from paired list: " + address);
                    ConnectionSettings.getInstance().getPairedDevices().remove(address);
                }
            }

            // Example: stored {A}, bonded [A "Printer-1", B "Printer-2", C "Phone"] adds only B. A
            // is already stored, and C lacks "Printer-".
            for (int i = 0; i < bondedDevices.size(); ++i) {
                if (shouldAddDevice(pairedAddresses, bondedDevices.get(i))) {
                    Logger.verbose("HomePresenter", "Add to list: " + bondedDevices.get(i).name + " - " + bondedDevices.get(i).address);
                    ConnectionSettings.getInstance().addPairedDevice(bondedDevices.get(i).name, bondedDevices.get(i).address);
                }
            }

            Logger.info("HomePresenter", "Update Pair List");

            for (String address : ConnectionSettings.getInstance().getPairedDevices()) {
                Logger.d("HomePresenter", "Paired device: " + address);
            }

        }
    }

    /**
     * 判断设备是否应加入配对列表
     *
     * @param pairedDeviceList 配对列表
     * @param deviceInfo       设备信息
     * @return 是否应加入配对列表
     */
    private boolean shouldAddDevice(Set<String> pairedDeviceList, BtcDevice deviceInfo) {
        // Returns false as soon as any stored address equals the device address. Only when the
        // whole set has no match does the name test run: the name must be non-null, contain
        // "Printer-" and not contain the other string checked below.
        Iterator iterator = pairedDeviceList.iterator();

        String pairedAddress;
        boolean result;
        do {
            if (!iterator.hasNext()) {
                if (deviceInfo.name == null) {
                    return false;
                }

                result = deviceInfo.name.contains("Printer-");
                if (result) {
                    result = !deviceInfo.name.contains("HUAWEI");
                }

                return result;
            }

            pairedAddress = (String) iterator.next();
        } while (pairedAddress.compareTo(deviceInfo.address) != 0);

        result = false;
        return result;
    }

    /**
     * Linear search by exact address. An empty bonded list gives false for every address, so all
     * stored devices are then dropped.
     */
    private boolean containsAddress(List<BtcDevice> devices, String address) {
        boolean found = false;

        for (int i = 0; i < devices.size(); ++i) {
            if (devices.get(i).address.compareTo(address) == 0) {
                found = true;
                break;
            }
        }

        return found;
    }

    private List<BtcDevice> getBondedBluetoothDevices() {
        List<BtcDevice> devices;
        // Returns null while Bluetooth is off. Otherwise it returns a possibly empty list of name
        // and address pairs.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return null;
        } else {
            devices = new ArrayList<>();

            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    // Devices still bonding are skipped.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        devices.add(new BtcDevice(device.getName(), device.getAddress()));
                    }
                }
            }

            return devices;
        }
    }

    /**
     * Re-syncs the paired list, then replays the connected or disconnected handling for the
     * current link state. A queue of exactly 15 jobs disables the cards and shows the full toast;
     * updateQueueStatus re-enables them below 15.
     */
    void refreshConnection() {
        updatePairedList();
        if (connectionManager.isBtcConnected()) {
            view.showConnectedState();
            onConnected();
        } else {
            onDisconnected();
        }
        if (PrintQueueHandler.getInstance().getPrintJobCount() == 15) {
            view.disableCards();
            view.showFullToast();
        }
    }

    /**
     * 更新打印队列状态
     */
    void updateQueueStatus() {
        // Counts only jobs in state 9, which is the number shown as waiting.
        int jobCount = 0;
        int printJobCount = PrintQueueHandler.getInstance().getPrintJobCount();
        // An empty queue only marks the queue available again.
        if (printJobCount != 0) {
            if (PrintQueueHandler.getInstance().getPrintJobCount() < 15) {
                view.enableCards();
            }

            // Only job 0's state picks the display. Example: states [9, 6, 9] show a wait number
            // of 2, because the loop in case 9 counts every job in that state.
            switch (PrintQueueHandler.getInstance().getPrintJob(0).getState()) {
                case 3:
                    // Each call while job 0 is in state 3 replaces the watcher. A watcher stops
                    // itself once the reported reason reaches 100.
                    if (progressWatch != null) {
                        progressWatch.stop();
                    }
                    progressWatch = EventWatcher.getInstance().watch(12544);
                    progressWatch.observe((event, watcher) -> {
                        Messages.TaskProgress status = (Messages.TaskProgress) event.getData();
                        view.setCenterTextWithCount(status.getReason());
                        if (status.getReason() == 100) {
                            watcher.stop();
                        }
                    });
                    break;
                case 6:
                    view.showPrintingState();
                    break;
                case 9:
                    for (int i = 0; i < printJobCount; ++i) {
                        if (PrintQueueHandler.getInstance().getPrintJob(i).getState() == 9) {
                            ++jobCount;
                        }
                    }

                    view.showWaitNum(jobCount);
                    break;
                default:
                    break;
            }
        } else {
            view.enableCards();
        }

    }

    void openMyPrinter() {
        view.openMyPrinter();
    }

    @Override
    protected void onStateChanged(boolean state, int code) {
        // Every state change handled by the base class is followed by a battery refresh.
        super.onStateChanged(state, code);
        view.updateBattery();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopAutoConnection still uses the view, so the view is cleared last.
        stopAutoConnection();
        if (progressWatch != null) {
            progressWatch.stop();
        }
        view = null;
    }

    void handleDisconnect() {
        // Acts only when no BTC link exists: it stops the service and then hands over to
        // view.connectOrScan.
        if (!connectionManager.isBtcConnected()) {
            stopAutoConnection();
            view.connectOrScan();
        }
    }

    /**
     * 恢复打印任务
     */
    void resumePrintJobs() {
        // Opens the print queue only when connected and at least one job is queued; otherwise it
        // does nothing.
        int printJobCount = PrintQueueHandler.getInstance().getPrintJobCount();
        if (connectionManager.isBtcConnected()) {
            if (printJobCount > 0) {
                view.openPrintQueue();
            }
        }
    }

    boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 应用开启蓝牙
     */
    void enableBluetooth() {
        registerBtReceiver();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // enable() only reports whether the request was accepted. The actual switch-on arrives
            // later as STATE_ON through the receiver registered above.
            this.enabledByApp = adapter.enable();
            Logger.d("HomePresenter", "Enable BT back, result: " + this.enabledByApp);
        } else {
            Logger.info("HomePresenter", "Get BluetoothAdapter NULL!");
        }

    }

    //注册蓝牙广播接收器
    private void registerBtReceiver() {
        // A second call while a receiver exists only logs, so the receiver is never registered
        // twice.
        if (btReceiver != null) {
            Logger.info("HomePresenter", "BT broadcast receiver already init");
        } else {
            btReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    assert action != null;
                    if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                        // A missing extra falls to Integer.MIN_VALUE and is ignored.
                        switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                            case BluetoothAdapter.STATE_ON:
                                // While the connection dialog is up, STATE_ON only enables its
                                // positive button and the receiver stays registered. Otherwise
                                // onBtSwitchOn runs and the receiver unregisters itself.
                                if (view.isConnectionDialogShowing()) {
                                    view.runOnUiThread(() -> {
                                        view.setPositiveEnabled(true);
                                    });
                                } else {
                                    HomePresenter.this.onBtSwitchOn();
                                    HomePresenter.this.unregisterBtReceiver();
                                }
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                // Turning off only disables the dialog's positive button. The
                                // receiver stays in place to catch the next STATE_ON.
                                if (view.isConnectionDialogShowing()) {
                                    view.runOnUiThread(() -> {
                                        view.setPositiveEnabled(false);
                                    });
                                }
                                break;
                            default:
                                break;
                        }

                    }
                }
            };
            IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            view.registerReceiver(btReceiver, filter);
        }
    }

    void unregisterBtReceiver() {
        // Does nothing when no receiver is held. Nulling the field lets registerBtReceiver create
        // a new one later.
        if (btReceiver != null) {
            view.unregisterReceiver(btReceiver);
            btReceiver = null;
        }

    }

    @Override
    protected void onBtSwitchOn() {
        // There are three outcomes. After an app-requested enable, it opens the BLE scan once and
        // records that activity as current. With no dialog showing and auto connect allowed, it
        // starts auto connection. Otherwise it only enables the dialog's positive button.
        Logger.info("HomePresenter", "onBtSwitchOn:" + enabledByApp);
        if (enabledByApp) {
            enabledByApp = false;
            view.startBleScan();
            ((MyApplication) view.getApplication()).setCurrentActivityName("ui.connection.BleScanActivity");
        } else if (!view.isConnectionDialogShowing() && ((MyApplication) view.getApplication()).canStartAutoConnect()) {
            startAutoConnection();
        } else {
            view.setPositiveEnabled(true);
        }

    }

    @Override
    protected void onBtSwitchOff() {
        Logger.info("HomePresenter", "onBtSwitchOff");
        // Re-registers the receiver so the next switch-on is seen.
        registerBtReceiver();
        view.setPositiveEnabled(false);
    }

    @Override
    protected void onConnected() {
        Logger.info("HomePresenter", "onConnect()");
        // Clears any pending auto connect, then requests status with an enabled request and waits
        // for event 12801. A high value in the negative list shows that error, a low value of 1
        // shows printing, and anything else refreshes the queue display.
        this.pendingAutoConnect = false;
        Messages.PrinterStatusResponse request = new Messages.PrinterStatusResponse();
        request.setEnabled(true);
        new Command.Builder().request(request).expect(12801).onResponse((response) -> {
            // A response after destroy finds no view.
            if (view == null) {
                return;
            }
            Messages.PrinterStatusRequest status = (Messages.PrinterStatusRequest) ((BusEvent) response).getData();
            view.hideConnectingDialog();
            if (ErrorCodeMonitor.getInstance().isNegativeCode(status.getHigh())) {
                view.showErrorByCode(status.getHigh());
            } else if (status.getLow() == 1) {
                view.showPrintingState();
            } else {
                this.updateQueueStatus();
            }

        }).build().execute();
    }

    @Override
    protected void onDisconnected() {
        Logger.info("HomePresenter", "onDisconnect()");
        this.updatePairedList();
        view.hideConnectingDialog();
        // Auto connection restarts at once only in the foreground. In the background,
        // pendingAutoConnect is set so onPendingAutoConnect can run it later.
        if (view.isAppForeground()) {
            this.pendingAutoConnect = false;
            this.startAutoConnection();
        } else {
            this.pendingAutoConnect = true;
        }

        view.showDisconnectedState();
    }

    @Override
    protected void onPendingAutoConnect() {
        // The flag is cleared only when the deferred start actually runs. If a link is already up,
        // the flag stays set.
        if (!connectionManager.isBtcConnected()) {
            this.startAutoConnection();
            this.pendingAutoConnect = false;
        }

    }

    @Override
    protected void onConnecting() {
        view.showConnectingDialog();
    }

    @Override
    protected void onConnectionRestored() {
        view.showConnectedState();
        view.hideConnectingDialog();
        view.setStatusListening(true);
    }

    @Override
    protected void onConnectStopped() {
        view.hideConnectingDialog();
    }

    @Override
    public void onEvent(BusEvent event) {
        // Base handling runs first. Then 5704 and 39221 refresh the queue display, 12545 hides the
        // dialog, 12771 reports power-off info and 12772 starts a status query.
        super.onEvent(event);
        switch (event.getCode()) {
            case 5704:
            case 39221:
                Logger.info("HomePresenter", "updateQueueStatus");
                this.updateQueueStatus();
                break;
            case 12545:
                view.hideConnectingDialog();
                break;
            case 12771:
                view.hideConnectingDialog();
                Messages.PowerOffInfo powerOffInfo = (Messages.PowerOffInfo) event.getData();
                Logger.info("HomePresenter", "EVENT_POWER_OFF: " + powerOffInfo.getInterval());
                // An interval of exactly 10 also shows the M038 dialog. The interval is passed to
                // showQueueCount in every case.
                if (powerOffInfo.getInterval() == 10) {
                    view.showErrorM038Dialog();
                }

                view.showQueueCount(powerOffInfo.getInterval());
                break;
            case 12772:
                // The centre text stays empty until the status response arrives. The response
                // always passes its high value to showErrorByCode.
                view.setCenterText("");
                new Command.Builder().request(new Messages.PrinterStatusResponse()).expect(12801).onResponse((response) -> {
                    if (view == null) {
                        return;
                    }
                    Messages.PrinterStatusRequest status = (Messages.PrinterStatusRequest) ((BusEvent) response).getData();
                    view.showErrorByCode(status.getHigh());
                }).build().execute();
                break;
            default:
                break;
        }

    }
}
