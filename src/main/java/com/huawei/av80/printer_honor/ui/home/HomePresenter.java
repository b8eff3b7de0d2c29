package com.huawei.av80.printer_honor.ui.home;

import ability.AbilityInterface;
import ability.bluetooth.device.scan.model.DeviceInfo;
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
    /**
     * Cleared in destroy(); every method that uses it must run before then.
     */
    private HomeActivity view;
    //蓝牙连接接口
    private AbilityInterface connectionManager = AbilityInterface.getInstance();
    //蓝牙广播接收器
    private BroadcastReceiver btReceiver = null;
    //是否通过App打开蓝牙
    private boolean enabledByApp = false;

    HomePresenter(HomeActivity activity) {
        view = activity;
    }

    /**
     * Checks run in order and the first failure only logs. Only the Bluetooth-off case registers a
     * receiver, so switching Bluetooth on later retries through onBtSwitchOn.
     */
    void startAutoConnection() {
        if (android.support.v4.content.a_2.b(view, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug("HomePresenter", "Auto connection not start: Not have location permission.");
        } else if (view.isPermissionDenied()) {
            Logger.debug("HomePresenter", "Auto connection not start: User denied permission.");
        } else if (!isBluetoothEnabled()) {
            Logger.debug("HomePresenter", "Auto connection not start: Bluetooth not enable");
            registerBtReceiver();
        } else if (view.isConnectionDialogShowing()) {
            Logger.debug("HomePresenter", "Auto connection not start: Connection dialog showing");
        } else if (!((MyApplication) view.getApplication()).canStartAutoConnect2()) {
            Logger.debug("HomePresenter", "Auto connection not start: BleScanActivity working");
        } else if (AbilityInterface.getInstance().isBtcConnected()) {
            Logger.debug("HomePresenter", "BTC connected, no need to auto connection");
        } else {
            // Syncs with the phone's bonds first, so the paired-device check below sees the
            // current list.
            updatePairedList();
            if (ConnectionSettings.getInstance().hasPairedDevices()) {
                Intent intent = new Intent(view, ConnectionService.class);
                // A running service is stopped before startService, so the connection attempt
                // starts over.
                if (view.isConnectionServiceRunning()) {
                    Logger.info("HomePresenter", "ConnectionService already running, stop service first");
                    view.stopService(intent);
                }

                Logger.debug("HomePresenter", "startAutoConnection service");
                view.startService(intent);
            } else {
                Logger.debug("HomePresenter", "No paired devices, stop auto connection");
            }

        }
    }

    void stopAutoConnection() {
        Logger.debug("HomePresenter", "stopAutoConnection");
        view.hideConnectingIndicator();
        // While BTC is connected, the service is left running.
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
        List<DeviceInfo> bondedDevices = getBondedBluetoothDevices();
        // Null when the adapter is off. The paired list is then left untouched.
        if (bondedDevices != null) {
            // Addresses are collected first and removed afterwards, so the set is not changed
            // while it is iterated.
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

            // Devices already in the paired set are skipped by shouldAddDevice.
            for (int i = 0; i < bondedDevices.size(); ++i) {
                if (shouldAddDevice(pairedAddresses, bondedDevices.get(i))) {
                    Logger.verbose("HomePresenter", "Add to list: " + bondedDevices.get(i).name + " - " + bondedDevices.get(i).address);
                    ConnectionSettings.getInstance().addPairedDevice(bondedDevices.get(i).name, bondedDevices.get(i).address);
                }
            }

            Logger.info("HomePresenter", "Update Pair List");

            for (String address : ConnectionSettings.getInstance().getPairedDevices()) {
                Logger.debug("HomePresenter", "Paired device: " + address);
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
    private boolean shouldAddDevice(Set<String> pairedDeviceList, DeviceInfo deviceInfo) {
        // Returns false if the address is already in the set. Otherwise it returns true only for a
        // non-null name containing "Printer-" and not "HUAWEI". "Printer-A1" gives true, and
        // "HUAWEI Printer-A1" gives false.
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
     * Case-sensitive exact address match. An empty list gives false.
     */
    private boolean containsAddress(List<DeviceInfo> devices, String address) {
        boolean found = false;

        for (int i = 0; i < devices.size(); ++i) {
            if (devices.get(i).address.compareTo(address) == 0) {
                found = true;
                break;
            }
        }

        return found;
    }

    private List<DeviceInfo> getBondedBluetoothDevices() {
        List<DeviceInfo> devices;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return null;
        } else {
            devices = new ArrayList<>();

            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    // 12 is BluetoothDevice.BOND_BONDED, so devices still bonding are skipped.
                    if (device.getBondState() == 12) {
                        devices.add(new DeviceInfo(device.getName(), device.getAddress()));
                    }
                }
            }

            return devices;
        }
    }

    void refreshConnection() {
        updatePairedList();
        if (connectionManager.isBtcConnected()) {
            view.updateConnectionStatus(true);
            onConnect();
        } else {
            onDisconnect();
        }
        // Exactly 15 jobs marks the queue full. updateQueueStatus marks it available again once
        // the count is below 15.
        if (PrintQueueHandler.getInstance().getPrintJobCount() == 15) {
            view.setQueueFull();
            view.showQueueFullToast();
        }
    }

    /**
     * 更新打印队列状态
     */
    void updateQueueStatus() {
        int jobCount = 0;
        int printJobCount = PrintQueueHandler.getInstance().getPrintJobCount();
        // An empty queue updates nothing, including queue availability.
        if (printJobCount != 0) {
            if (PrintQueueHandler.getInstance().getPrintJobCount() < 15) {
                view.setQueueAvailable();
            }

            // Only the first job's state picks the branch. In state 9 every job in state 9 is
            // counted, so states [9, 3, 9] give 2.
            switch (PrintQueueHandler.getInstance().getPrintJob(0).getState()) {
                case 3:
                    // Each call while job 0 is in state 3 adds a watcher. A watcher stops itself
                    // once the reported reason reaches 100.
                    EventWatcher.getInstance().watch(12544).observe((event, watcher) -> {
                        Messages.PrintStatus status = (Messages.PrintStatus) event.getData();
                        view.updatePrintProgress(status.getReason());
                        if (status.getReason() == 100) {
                            watcher.stop();
                        }
                    });
                    break;
                case 6:
                    view.showPrinterBusy();
                    break;
                case 9:
                    for (int i = 0; i < printJobCount; ++i) {
                        if (PrintQueueHandler.getInstance().getPrintJob(i).getState() == 9) {
                            ++jobCount;
                        }
                    }

                    view.updatePendingJobCount(jobCount);
                    break;
                default:
                    break;
            }
        }

    }

    void onQueueUpdated() {
        view.refreshPrintQueue();
    }

    @Override
    protected void onStateChanged(boolean state, int code) {
        super.onStateChanged(state, code);
        view.refreshConnectionState();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Must come before view is cleared, since stopAutoConnection uses view.
        stopAutoConnection();
        view = null;
    }

    void handleDisconnect() {
        if (!connectionManager.isBtcConnected()) {
            stopAutoConnection();
            view.openConnectionPage();
        }
    }

    /**
     * 恢复打印任务
     */
    void resumePrintJobs() {
        int printJobCount = PrintQueueHandler.getInstance().getPrintJobCount();
        if (connectionManager.isBtcConnected()) {
            if (printJobCount > 0) {
                view.startPrinting();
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
        // Registered before enable() so the switch-on broadcast is not missed.
        registerBtReceiver();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Records whether the enable request was accepted. onBtSwitchOn then starts a BLE scan
            // instead of auto connection.
            this.enabledByApp = adapter.enable();
            Logger.debug("HomePresenter", "Enable BT back, result: " + this.enabledByApp);
        } else {
            Logger.info("HomePresenter", "Get BluetoothAdapter NULL!");
        }

    }

    //注册蓝牙广播接收器
    private void registerBtReceiver() {
        // At most one receiver is registered at a time.
        if (btReceiver != null) {
            Logger.info("HomePresenter", "BT broadcast receiver already init");
        } else {
            btReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    assert action != null;
                    if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                        // 12 is STATE_ON and 13 is STATE_TURNING_OFF. A missing extra falls to
                        // Integer.MIN_VALUE and is ignored.
                        switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -2147483648)) {
                            case 12:
                                // While the connection dialog shows, only the dialog is updated
                                // and the receiver stays registered. Otherwise it handles
                                // switch-on once and unregisters.
                                if (view.isConnectionDialogShowing()) {
                                    view.runOnUiThread(() -> {
                                        view.onBluetoothStateChanged(true);
                                    });
                                } else {
                                    HomePresenter.this.onBtSwitchOn();
                                    HomePresenter.this.unregisterBtReceiver();
                                }
                                break;
                            case 13:
                                if (view.isConnectionDialogShowing()) {
                                    view.runOnUiThread(() -> {
                                        view.onBluetoothStateChanged(false);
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
        if (btReceiver != null) {
            view.unregisterReceiver(btReceiver);
            // Cleared so registerBtReceiver can register again.
            btReceiver = null;
        }

    }

    @Override
    protected void onBtSwitchOn() {
        Logger.info("HomePresenter", "onBtSwitchOn:" + enabledByApp);
        if (enabledByApp) {
            // Cleared first, so a later switch-on takes the auto-connect path.
            enabledByApp = false;
            view.startBleScan();
            ((MyApplication) view.getApplication()).setCurrentActivityName("ui.connection.BleScanActivity");
        } else if (!view.isConnectionDialogShowing() && ((MyApplication) view.getApplication()).canStartAutoConnect2()) {
            startAutoConnection();
        } else {
            view.onBluetoothStateChanged(true);
        }

    }

    @Override
    protected void onBtSwitchOff() {
        Logger.info("HomePresenter", "onBtSwitchOff");
        // Registered so a later switch-on is observed.
        registerBtReceiver();
        view.onBluetoothStateChanged(false);
    }

    @Override
    protected void onConnect() {
        Logger.info("HomePresenter", "onConnect()");
        // Cleared so a queued retry does not start after connecting.
        this.pendingAutoConnect = false;
        Messages.StatusRequest request = new Messages.StatusRequest();
        request.setEnabled(true);
        new Command.Builder().request(request).expect(12801).onResponse((response) -> {
            Messages.StatusResponse status = (Messages.StatusResponse) ((BusEvent) response).getData();
            view.dismissLoading();
            // An error code in the high value takes precedence over busy (low value 1). Only when
            // neither applies is the queue status refreshed.
            if (ErrorCodeMonitor.getInstance().isNegativeCode(status.getHigh())) {
                view.showError(status.getHigh());
            } else if (status.getLow() == 1) {
                view.showPrinterBusy();
            } else {
                this.updateQueueStatus();
            }

        }).build().execute();
    }

    @Override
    protected void onDisconnect() {
        Logger.info("HomePresenter", "onDisconnect()");
        this.updatePairedList();
        view.hideConnectingIndicator();
        // In the background the retry is deferred. onPendingAutoConnect runs it later if still
        // disconnected.
        if (view.isForeground()) {
            this.pendingAutoConnect = false;
            this.startAutoConnection();
        } else {
            this.pendingAutoConnect = true;
        }

        view.showDisconnected();
    }

    @Override
    protected void onPendingAutoConnect() {
        // The flag stays set while connected and is cleared only after a retry is started.
        if (!connectionManager.isBtcConnected()) {
            this.startAutoConnection();
            this.pendingAutoConnect = false;
        }

    }

    @Override
    protected void onConnecting() {
        view.showConnecting();
    }

    @Override
    protected void onConnectionRestored() {
        view.updateConnectionStatus(true);
        view.hideConnectingIndicator();
    }

    @Override
    protected void onConnectStopped() {
        view.hideConnectingIndicator();
    }

    @Override
    public void onEvent(BusEvent event) {
        super.onEvent(event);
        switch (event.getCode()) {
            case 5704:
            case 39221:
                Logger.info("HomePresenter", "updateQueueStatus");
                this.updateQueueStatus();
                break;
            case 12545:
                view.dismissLoading();
                break;
            case 12771:
                view.dismissLoading();
                Messages.PowerOffInfo powerOffInfo = (Messages.PowerOffInfo) event.getData();
                Logger.info("HomePresenter", "EVENT_POWER_OFF: " + powerOffInfo.getInterval());
                // The hint shows only at interval 10, but the time is updated for every interval.
                if (powerOffInfo.getInterval() == 10) {
                    view.showAutoPowerOffHint();
                }

                view.updatePowerOffTime(powerOffInfo.getInterval());
                break;
            case 12772:
                // The loading indicator stays up until the status response arrives. The response
                // always passes its high value to showError.
                view.showLoading("");
                new Command.Builder().request(new Messages.StatusRequest()).expect(12801).onResponse((response) -> {
                    Messages.StatusResponse status = (Messages.StatusResponse) ((BusEvent) response).getData();
                    view.showError(status.getHigh());
                }).build().execute();
                break;
            default:
                break;
        }

    }
}
