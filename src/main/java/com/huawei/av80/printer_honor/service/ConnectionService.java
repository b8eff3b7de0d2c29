/*
 * Android service that, when auto-connect is enabled, drives a Bluetooth connection to the
 * printer. It sends requests through AbilityInterface and receives the answers as BusEvents on the
 * main thread. With DisplayUtils.enabled, the chain runs from BLE init done through advertising, a
 * check of the BTC state, BTC init and scanning, to a scan-list match, a scan stop, connect, and
 * then device info, temperature and total printed, each reply triggering the next request. Fields
 * carry state between events: scanResult holds the matched device, needConnect and needRescan say
 * what follows a confirmed scan stop, and pairedDeviceFound mutes later scan updates. Failure,
 * timeout and completion each end with stopSelf.
 */
package com.huawei.av80.printer_honor.service;

import ability.AbilityInterface;
import ability.core.MessageType;
import ability.core.Messages;
import ability.bt.model.btc.entity.BtcDevice;
import ability.bt.model.scan.entity.ScanDevice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.analytics.AnalyticsReporter;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectionService extends Service {

    /**
     * Taken from the latest onStartCommand and passed to every stopSelf; it is -1 until the first
     * start.
     */
    private int startId = -1;

    /**
     * 20000 ms, counted from a paired-device match until the total-printed reply or a failed
     * connect cancels it.
     */
    private int connectTimeoutMs = 20 * 1000;

    private int retryIntervalMs = 5 * 1000;

    private Timer connectTimer;

    private Timer retryTimer;

    /**
     * Device chosen from the scan list; connectBtc and the 12805 handler both read its address, so
     * a match must come first.
     */
    private BtcDevice scanResult;

    /**
     * A name-only ScanDevice used for matching when DisplayUtils.enabled is false.
     */
    private ScanDevice targetDevice;

    /**
     * Set by stopScanBtc and read when 324 confirms the scan stopped; if true, connectBtc is
     * called.
     */
    private boolean needConnect;

    /**
     * Set by stopScanBtc; if true, scanning restarts after 324 confirms the stop.
     */
    private boolean needRescan;

    /**
     * Cleared by startScanBtc and set on a paired-address match, so only the first match in a scan
     * acts.
     */
    private boolean pairedDeviceFound = false;

    /**
     * Created with the service on the main thread and used only by startWhenIdle's polling;
     * onDestroy drops its pending runs.
     */
    private Handler pollHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unregisters from the bus first, so no event handler runs while the service is stopping.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.d("ConnectionService", "onTaskRemoved()");
        EventBusHelper.unregister(this);
        super.onTaskRemoved(rootIntent);
        stopSelf(startId);
    }

    @Override
    public void onCreate() {
        Logger.d("ConnectionService", "onCreate()");
        EventBusHelper.register(this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Logger.d("ConnectionService", "onStartCommand()");
        this.startId = startId;
        // Without DisplayUtils.enabled the printer is looked for by name: the one last connected.
        targetDevice = new ScanDevice();
        targetDevice.name = DeviceInfoStore.getInstance().getDeviceName();
        ConnectionSettings connectionSettings = ConnectionSettings.getInstance();
        if (connectionSettings.isAutoConnectEnabled()) {
            initBle();
        } else {
            stopSelf(this.startId);
        }
        // A null intent gets START_REDELIVER_INTENT; any other intent gets the superclass default.
        if (intent == null) {
            return Service.START_REDELIVER_INTENT;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public void onDestroy() {
        Logger.d("ConnectionService", "onDestroy()");
        if (AbilityInterface.getBtcState() != 2) {
            deInitBtc();
        }
        cancelConnectTimeout();
        stopRetryTimer();
        pollHandler.removeCallbacksAndMessages(null);
        EventBusHelper.unregister(this);
        stopSelf(startId);
        super.onDestroy();
    }

    private void deInitBle() {
        Logger.d("ConnectionService", "deInitBle()");
        MessageType.DeInitBle deInitBle = new MessageType.DeInitBle();
        AbilityInterface.getInstance().sendEvent(deInitBle);
    }

    private void deInitBtc() {
        Logger.d("ConnectionService", "deInitBtc()");
        MessageType.DeInitBtc deInitBtc = new MessageType.DeInitBtc();
        AbilityInterface.getInstance().sendEvent(deInitBtc);
    }

    private void postEvent(int code) {
        EventBusHelper.post(new BusEvent(code));
    }

    /**
     * Any earlier timer is cancelled first. The task runs on the Timer's own thread, not the main
     * thread; when it fires it deinits BTC, posts 61442 and stops the service.
     */
    private void startConnectTimeout() {
        if (connectTimer != null) {
            cancelConnectTimeout();
        }
        connectTimer = new Timer();
        connectTimer
                .schedule(new TimerTask() {
                              @Override
                              public void run() {
                                  Logger.info("ConnectionService", "Connection Timeout");
                                  deInitBtc();
                                  postEvent(61442);
                                  stopSelf(startId);
                              }
                          },
                        connectTimeoutMs);
    }

    /**
     * The field is not cleared; a cancelled Timer cannot be rescheduled, which is why
     * startConnectTimeout always creates a new one.
     */
    private void cancelConnectTimeout() {
        if (connectTimer != null) {
            connectTimer.cancel();
        }
    }

    private void stopRetryTimer() {
        if (retryTimer != null) {
            Logger.d("ConnectionService", "stopRetryTimer()");
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * ThreadMode.MAIN delivers every event on the main thread, so handleEvent's steps never
     * overlap each other.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        handleEvent(event);
    }

    private void handleEvent(BusEvent event) {
        Logger.d("ConnectionService", "handleEvent: 0x" + Integer.toHexString(event.getCode()));
        switch (event.getCode()) {
            case 288: {
                Logger.d("ConnectionService", "EVENT_BLE_INIT_DONE");
                // Without DisplayUtils.enabled, this event starts nothing further here.
                if (DisplayUtils.enabled) {
                    startBleAdvertising();
                    startWhenIdle();
                }
                break;
            }

            case 297: {
                MessageType.BleAdvertiseStartDone bleAdvertiseStartDone = (MessageType.BleAdvertiseStartDone) event
                        .getData();
                Logger.info("ConnectionService", "EVENT_BLE_ADVERTISE_START_DONE: "
                        + bleAdvertiseStartDone.getResult());
                break;
            }

            // Reached after startWhenIdle's initBtc; scanning starts as soon as BTC reports ready.
            case 320: {
                Logger.d("ConnectionService", "EVENT_BTC_INIT_DONE");
                startScanBtc();
                break;
            }

            case 322:
                Logger.d("ConnectionService", "EVENT_BTC_SCAN_START_DONE");
                break;

            // scan list updated
            case 323: {
                // After a match, further scan updates are ignored until startScanBtc clears the
                // flag.
                if (pairedDeviceFound) {
                    break;
                }
                BtcDevice device = ((MessageType.ScanListUpdate)event.getData()).getDevice();
                // Devices with no name, or with a name containing "HUAWEI", are skipped before any
                // matching.
                if (device.name == null || device.name.contains("HUAWEI")) {
                    break;
                }
                if (DisplayUtils.enabled) {

                    // Compares the device address with each saved paired address. On a match it
                    // stores the target, stops the scan with a connect to follow, stops
                    // advertising, starts the timeout and posts 61440; the break leaves only this
                    // loop.
                    for (String pairedAddress : ConnectionSettings.getInstance().getPairedDevices()) {
                        Logger.d("ConnectionService", "Paired device: " + pairedAddress);
                        if (pairedAddress.equals(device.address)) {
                            pairedDeviceFound = true;
                            Logger.d("ConnectionService", "Find paired device name: "
                                    + device.name);
                            DeviceInfoStore
                                    .getInstance()
                                    .setTargetAddress(
                                            device.address);
                            DeviceInfoStore
                                    .getInstance()
                                    .setTargetName(
                                            device.name);
                            Logger.d("ConnectionService", "EVENT_BTC_UPDATE_SCAN_LIST MATCH!!!!");
                            scanResult = device;
                            stopScanBtc(true, false);
                            stopBleAdvertising();
                            startConnectTimeout();
                            postEvent(61440);
                            break;
                        }else{
                            Logger.d("ConnectionService", "EVENT_BTC_UPDATE_SCAN_LIST not match with "
                            + device.name);
                        }
                    }

                } else {
                    // A name match stops the scan for a connect, but this path starts no connect
                    // timeout and posts no event.
                    if (device.name.equals(targetDevice.name)) {
                        Logger.d("ConnectionService", "EVENT_BTC_UPDATE_SCAN_LIST MATCH...");
                        scanResult = device;
                        stopScanBtc(true, false);
                    } else {
                        Logger.d("ConnectionService", "EVENT_BTC_UPDATE_SCAN_LIST not match...");
                    }
                }

                break;
            }

            case 324:
                Logger.d("ConnectionService", "EVENT_BTC_SCAN_STOP_DONE: "
                        + needConnect + "/" + needRescan);
                // The 500 ms pause blocks the main thread between the stop confirmation and the
                // connect request.
                if (needConnect) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connectBtc();
                }
                // needRescan is set only by startWhenIdle's state 10, which turns the stop into a
                // stop-then-restart.
                if (needRescan) {
                    startScanBtc();
                }
                break;

            case 330:
                Logger.d("ConnectionService", "EVENT_BTC_PAIRING");
                break;

            case 326: {
                Logger.d("ConnectionService", "EVENT_BTC_CONNECT_DONE");
                MessageType.ConnectDone connectDone = (MessageType.ConnectDone) event
                        .getData();
                Logger.d("ConnectionService", "EVENT_BTC_CONNECT_DONE "
                        + connectDone.getResult());
                // Result 0 moves on to the info exchange. Any other result posts 61442, cancels
                // the timeout, tears down BTC and BLE, and stops the service.
                if (connectDone.getResult() == 0) {
                    exchangeInfo();
                } else {
                    postEvent(61442);
                    cancelConnectTimeout();
                    deInitBtc();
                    deInitBle();
                    stopSelf(startId);
                }
                break;
            }

            // exchange info result
            case 12800: {
                Messages.DeviceInfoRequest deviceInfo = (Messages.DeviceInfoRequest) event.getData();
                // On success the reported device details are stored and the temperature request is
                // chained. On failure nothing further is requested, and the connect timeout, if
                // running, ends the service.
                if (deviceInfo.getResult() == 0) {
                    DeviceInfoStore.getInstance().setModel(deviceInfo.getModel());
                    DeviceInfoStore.getInstance().setDeviceName(deviceInfo.getDeviceName());
                    DeviceInfoStore.getInstance().setAddress(deviceInfo.getAddress());
                    DeviceInfoStore.getInstance().setHardware(deviceInfo.getHardware());
                    DeviceInfoStore.getInstance().setSerial(deviceInfo.getSerial());
                    DeviceInfoStore.getInstance().setFirmwareVersion(deviceInfo.getFirmware());
                    getTemperature();

                    // Analytics are reported only when the isCheckBoxChecked preference is true;
                    // it defaults to false when absent.
                    SharedPreferences sharedPreferences = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
                    boolean isCheck = sharedPreferences.getBoolean("isCheckBoxChecked", false);
                    Logger.info("ConnectionService", "startHiAnalytic: " + isCheck);
                    if (isCheck) {
                        AnalyticsReporter.report(deviceInfo.getFirmware());
                    }

                } else {
                    Logger.d("ConnectionService", "exchangeInfo() FAIL...");
                }
                break;
            }

            // temperature result
            case 12803: {
                Logger.d("ConnectionService", "getTemperature() DONE!!!");
                Messages.TemperatureRequest temperatureInfo = (Messages.TemperatureRequest) event.getData();
                Logger.d("ConnectionService", "getTemperature result: " + temperatureInfo.getResult());
                Logger.d("ConnectionService", "getTemperature: " + temperatureInfo.getValue());
                // The value is stored whatever the result code is, and the total-printed request
                // follows unconditionally.
                DeviceInfoStore.getInstance().setTemperature(temperatureInfo.getValue());
                getTotalPrinted();
                break;
            }

            // total printed result, connection is complete
            case 12805: {
                // Completion cancels both timers, saves the matched address as the last one and
                // posts 61441 before storing the count and stopping.
                cancelConnectTimeout();
                stopRetryTimer();
                ConnectionSettings.getInstance().setLastAddress(scanResult.address);
                postEvent(61441);
                Messages.TotalPrintedRequest totalPrintedInfo = (Messages.TotalPrintedRequest) event.getData();
                Logger.d("ConnectionService", "getTotalPrinted result: " + totalPrintedInfo.getResult());
                Logger.d("ConnectionService", "getTotalPrinted: " + totalPrintedInfo.getValue());
                DeviceInfoStore.getInstance().setTotalPrinted(totalPrintedInfo.getValue());
                stopSelf(startId);
                break;
            }

            default:
                break;
        }
    }

    private void initBle() {
        Logger.d("ConnectionService", "initBle()");
        MessageType.InitBle initBle = new MessageType.InitBle();
        AbilityInterface.getInstance().sendEvent(initBle);
    }

    private void startBleAdvertising() {
        Logger.d("ConnectionService", "startBleAdvertising()");
        // The advertising payload is the serial suffix from getSerialSuffix as bytes.
        MessageType.StartBleAdvertising startBleAdvertising = new MessageType.StartBleAdvertising(true, getSerialSuffix().getBytes());
        AbilityInterface.getInstance().sendEvent(startBleAdvertising);
    }

    private void stopBleAdvertising() {
        Logger.d("ConnectionService", "stopBleAdvertising()");
        MessageType.StopBleAdvertising stopBleAdvertising = new MessageType.StopBleAdvertising();
        AbilityInterface.getInstance().sendEvent(stopBleAdvertising);
    }

    private void initBtc() {
        Logger.d("ConnectionService", "initBtc()");
        MessageType.InitBtc initBtc = new MessageType.InitBtc();
        AbilityInterface.getInstance().sendEvent(initBtc);
    }

    private void startScanBtc() {
        Logger.d("ConnectionService", "startScanBtc()");
        pairedDeviceFound=false;
        MessageType.StartScanBtc startScanBtc = new MessageType.StartScanBtc();
        AbilityInterface.getInstance().sendEvent(startScanBtc);

    }

    /**
     * Both flags are stored before the stop request, because the 324 handler reads them when the
     * stop is confirmed.
     */
    private void stopScanBtc(boolean needConnect, boolean needRescan) {
        this.needConnect = needConnect;
        this.needRescan = needRescan;
        Logger.d("ConnectionService", "stopScanBtc(): " + this.needConnect + "/"
                + this.needRescan);
        MessageType.StopScanBtc stopScanBtc = new MessageType.StopScanBtc();
        AbilityInterface.getInstance().sendEvent(stopScanBtc);
    }

    private void connectBtc() {
        // Needs scanResult to be set, which a scan-list match does before the scan stop that leads
        // here.
        MessageType.ConnectBtc connectBtc = new MessageType.ConnectBtc(scanResult.address);
        AbilityInterface.getInstance().sendEvent(connectBtc);
    }

    /**
     * Sends the app's version name, a fixed version string, the SDK level and the serial suffix.
     * If the package lookup fails nothing is sent, and the chain stops waiting for a 12800 reply.
     */
    private void exchangeInfo() {
        Logger.d("ConnectionService", "exchangeInfo() " + Build.VERSION.SDK_INT);
        try {
            Messages.DeviceInfoResponse exchangeInfo =
                    new Messages.DeviceInfoResponse(
                            getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                            "10.024.00",
                            String.valueOf(Build.VERSION.SDK_INT),
                            getSerialSuffix().getBytes());
            AbilityInterface.getInstance().sendEvent(exchangeInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void getTemperature() {
        Logger.d("ConnectionService", "getTemperature()");
        Messages.TemperatureResponse getTemperature = new Messages.TemperatureResponse();
        AbilityInterface.getInstance().sendEvent(getTemperature);
    }

    private void getTotalPrinted() {
        Logger.d("ConnectionService", "getTotalPrinted()");
        Messages.TotalPrintedResponse getTotalPrinted = new Messages.TotalPrintedResponse();
        AbilityInterface.getInstance().sendEvent(getTotalPrinted);
    }

    /**
     * Keeps at most the last six characters of Build.SERIAL; for example "ABCDEF123456" gives
     * "123456", and a five-character serial is returned whole.
     */
    private String getSerialSuffix() {
        String serial = Build.SERIAL;
        if (serial.length() > 6) {
            serial = serial.substring(serial.length() - 6);
        }
        return serial;
    }

    // acts on the current BTC state, polling again while it is in transition
    private void startWhenIdle() {
        switch (AbilityInterface.getBtcState()) {
            case 4:
            case 5:
            case 8:
                // States 4, 5 and 8 are polled again every 50 ms until the state changes or
                // the service is destroyed.
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startWhenIdle();
                    }
                }, 50);
                break;
            // States 2 and 3 are logged as already connected, so the service stops without
            // scanning.
            case 2:
            case 3:
                Logger.info("ConnectionService", "Already connected, should not start connection service...");
                stopSelf(startId);
                break;
            // State 9 inits BTC and state 7 scans directly; state 10 stops the scan with a rescan
            // flag so that 324 restarts it. Any other state does nothing.
            case 9:
                initBtc();
                break;
            case 7:
                startScanBtc();
                break;
            case 10:
                stopScanBtc(false, true);
                break;
            default:
                break;
        }
    }
}
