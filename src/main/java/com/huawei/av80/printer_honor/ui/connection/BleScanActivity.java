/*
 * Runs the printer-pick screen. A dialog lists nearby Classic Bluetooth printers, and choosing one
 * connects to it and runs a short handshake before the screen closes. Each step is a message sent
 * through AbilityInterface, and its DONE event comes back on the bus into handleEvent, which sends
 * the next one. With DisplayUtils.useBtc set, the chain runs through BLE state check, BLE init,
 * advertising, BTC init, scan, scan stop, connect, device info, temperature and total printed. The
 * fields connectOnStop, scanOnStop and connectAttemptValid carry choices across these asynchronous
 * steps, and two Timers bound the scan and the connection. Connect and handshake failures go
 * through onConnectFail, which deinits both stacks and leaves with RESULT_CANCELED.
 */
package com.huawei.av80.printer_honor.ui.connection;

import ability.AbilityInterface;
import ability.bt.model.btc.entity.BtcDevice;
import ability.bt.model.scan.entity.ScanDevice;
import ability.core.AbilityMessage;
import ability.core.Messages;
import ability.core.MessageType;
import app.event.BusEvent;
import app.event.EventBusHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Toast;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.analytics.AnalyticsReporter;
import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.widget.BleScanDialog;
import com.huawei.av80.printer_honor.widget.BusyDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the scan dialog's listener for both its actions (rescan, exit) and its item picks, so
 * user input and bus events all end up driving the same fields.
 */
public class BleScanActivity extends BaseActivity implements BleScanDialog.ScanActionListener, BleScanDialog.ItemClickListener {
    private static final String TAG = "BleScanActivity";

    /**
     * Passed with discoveredDevices to every setDevices call. The code here only clears this list
     * and never adds to it.
     */
    private ArrayList<ScanDevice> pairedDevices = new ArrayList<>();
    /**
     * Printers found by the current scan. There is at most one entry per name, because a new
     * result with a known name replaces the old one. It is emptied on rescan and on the scan
     * timeout.
     */
    private ArrayList<ScanDevice> discoveredDevices = new ArrayList<>();
    /**
     * Read only when DisplayUtils.useBtc is false: its name is matched against scan results and,
     * with its address, saved on connect.
     */
    private ScanDevice          targetDevice;
    /**
     * The device that connectBtc dials and whose address becomes the last address on success.
     * Under useBtc it is set from the picked item; otherwise it is set from the matching scan
     * result.
     */
    private BtcDevice           btcBondedDevice;
    private boolean connectOnStop;
    /**
     * connectOnStop and scanOnStop are read only when EVENT_BTC_SCAN_STOP_DONE arrives, so
     * stopScanBtc stores them before it sends the stop message.
     */
    private boolean scanOnStop;

    private BleScanDialog scanDialog;
    /**
     * Busy dialog shown after a pick while connecting or pairing. It is not dismissed here and
     * goes away with the activity.
     */
    private BusyDialog resultDialog;

    /**
     * Bounds connection plus handshake at 20 s. It is canceled by the total-printed reply, by
     * onConnectFail, or by releaseTimers.
     */
    private Timer connectTimer = new Timer();
    /**
     * Holds the current scan watchdog. Each startScanBtc replaces it with a fresh instance.
     */
    private Timer scanTimer = new Timer();
    /**
     * Gates the restart loop: while true, BTC and BLE DEINIT_DONE events start the init chain
     * again. onConnectFail and the connect timeout clear it, so their own deinit calls end in
     * teardown instead of a new cycle.
     */
    private boolean             connectAttemptValid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");

        setContentView(R.layout.activity_ble_scan_2);

        // Show Dialog
        scanDialog = new BleScanDialog();
        // Not cancelable, so back or an outside touch does not close the list. It closes only
        // through its own actions or an item pick.
        scanDialog.setCancelable(false);
        scanDialog.show(getSupportFragmentManager(), "dialog");
        // show only commits a fragment transaction, so listeners set right after it are still in
        // place before any user input arrives.
        scanDialog.setItemClickListener(this);
        scanDialog.setActionListener(this);

        // Registered before checkBleState so that the init DONE events it provokes are delivered
        // here.
        EventBusHelper.register(this);

        // Starts the init chain. The rest of setup continues in handleEvent as DONE events arrive.
        checkBleState();


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reapplied each time the screen becomes visible, so the tint and light-status-bar flag
        // hold after returning from another screen.
        getWindow().setStatusBarColor(getColor(R.color.aqua_blue));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void onEnterBackground() {
        super.onEnterBackground();
        // Advertising pauses while the app is in the background, and onEnterForeground restarts
        // it. Both helpers do nothing unless useBtc is set.
        stopBleAdvertising();
    }

    @Override
    public void onEnterForeground() {
        super.onEnterForeground();
        startBleAdvertising();
    }

    @Override
    public void onExit() {
        // Exit from the dialog takes the same teardown path as the back key.
        onBackPressed();
    }

    /**
     * Restarts the search. The list is emptied and the throttle is reset, so the first new result
     * shows at once. Because connectAttemptValid is set true before the BTC deinit,
     * EVENT_BTC_DEINIT_DONE runs initBtc, and that leads to a fresh scan.
     */
    @Override
    public void onRescan() {


        // Clear list of devices in dialog
        pairedDevices.clear();
        discoveredDevices.clear();
        scanDialog.setDevices(pairedDevices, discoveredDevices);
        scanDialog.showHint("搜索打印机...", false);

        lastScanUpdate = 0;

        // Without useBtc the lists are cleared but no new scan is started.
        if (DisplayUtils.useBtc) {
            // Stop scanning
            scanTimer.cancel();

            // Restart advertising
            startBleAdvertising();
            connectAttemptValid = true;
            deInitBtc();
        }
    }

    @Override
    public void onItemClick(int position, final ScanDevice device) {
        Logger.info(TAG, "Choose device: " + device.name + " " + device.address + " " + device.serial);

        scanDialog.dismissAllowingStateLoss();

        // connectOnStop true makes the EVENT_BTC_SCAN_STOP_DONE handler call connectBtc, so the
        // connection starts only after the scan has actually stopped.
        if (DisplayUtils.useBtc) {
            // Stop advertising
            stopBleAdvertising();
            // Stop scanning
            scanTimer.cancel();
            // Set the bonded device
            btcBondedDevice = toBtcDevice(device);

            // Connect
            stopScanBtc(true, false);
        }

        // Chooses the dialog title by whether the address is both bonded with the system adapter
        // and listed in ConnectionSettings' stored paired addresses. If either is missing, the
        // pairing title is used.
        if (isPaired(getBondedDevices(), btcBondedDevice)) {
            // Show connecting dialog
            resultDialog = new BusyDialog.Builder(getApplicationContext()).setTitle(getString(R.string.M018_00)).setCancelable(false).build();
            resultDialog.show(getSupportFragmentManager(), "dialog");
        }
        else {
            // Show pairing dialog
            resultDialog = new BusyDialog.Builder(getApplicationContext()).setTitle(getString(R.string.M016_00)).setCancelable(false).build();
            resultDialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.d(TAG, "onDestroy");
        // however the screen ends, no timer or bus event reaches it afterwards
        releaseTimers();
    }

    /**
     * Branches on the raw BLE state from AbilityInterface. Four states force a deinit whose DONE
     * event calls back here, and two are polled again every 50 ms with no retry cap. One state
     * starts advertising and moves on to the BTC check, and one starts BLE init. Other values, or
     * useBtc false, do nothing.
     */
    private void checkBleState() {
        Logger.info(TAG, "BLE state: " + AbilityInterface.getBleState());
        Logger.info(TAG, "BTC state: " + AbilityInterface.getBtcState());

        if (DisplayUtils.useBtc) {
            switch (AbilityInterface.getBleState()) {
                case 2:
                case 3:
                case 5:
                case 10:
                    Logger.info(TAG, "Unexpected BLE state: " + AbilityInterface.getBleState() + ", deinit BLE and restart");
                    // While connectAttemptValid holds, EVENT_BLE_DEINIT_DONE calls checkBleState
                    // again, so this loops until a state with a forward path is reached.
                    deInitBle();
                    break;
                case 4:
                case 8:
                    // Retry in 50 ms
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkBleState();
                        }
                    }, 50);
                    break;
                case 7:
                    startBleAdvertising();
                    checkBtcState();
                    break;
                case 9:
                    initBle();
                    break;
            }
        }
    }

    /**
     * Applies the same scheme to the BTC stack. One state inits BTC under useBtc, or otherwise
     * deinits BLE, and two are polled every 50 ms. The other listed states deinit BTC, and the
     * DONE event of that deinit re-inits it when useBtc and connectAttemptValid are both true.
     */
    private void checkBtcState() {
        switch (AbilityInterface.getBtcState()) {
            case 9:
                if (DisplayUtils.useBtc) {
                    initBtc();
                } else {
                    deInitBle();
                }
                break;
            case 4:
            case 8:
                // Retry in 50 ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkBtcState();
                    }
                }, 50);
                break;
            case 2:
            case 3:
            case 5:
            case 7:
            case 10:
                deInitBtc();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed()");

        if (DisplayUtils.useBtc) {
            // Both flags are false, so a stop-done handled under useBtc starts neither a
            // connection nor a new scan.
            stopScanBtc(false, false);
            stopBleAdvertising();
        }

        setResult(RESULT_CANCELED);

        // Unregistering here means no later bus event reaches this activity, including the replies
        // to the stop messages just sent.
        releaseTimers();

        super.onBackPressed();

        ActivityTransitions.applyExitTransition(this);

        finish();
    }

    /**
     * Can run more than once for one screen, for example from onBackPressed and then onDestroy.
     */
    private void releaseTimers() {
        connectTimer.cancel();
        scanTimer.cancel();
        EventBusHelper.unregister(this);
    }


    // Sends message to deinit BLE components
    private void deInitBle() {
        Logger.info(TAG, "deInitBle()");

        MessageType.DeInitBle msg = new MessageType.DeInitBle();
        AbilityInterface.getInstance().sendEvent(msg);
    }

    // Sends message to deinit BTC components
    private void deInitBtc() {
        Logger.info(TAG, "deInitBtc()");

        MessageType.DeInitBtc message = new MessageType.DeInitBtc();
        AbilityInterface.getInstance().sendEvent(message);
    }

    //Sends message to init BLE components
    private void initBle() {
        Logger.info(TAG, "initBle()");

        MessageType.InitBle msg = new MessageType.InitBle();
        AbilityInterface.getInstance().sendEvent(msg);
    }

    private void startBleAdvertising() {
        if (DisplayUtils.useBtc) {
            Logger.info(TAG, "startBleAdvertising()");
            // The payload is the serial suffix encoded with the platform default charset.
            MessageType.StartBleAdvertising msg = new MessageType.StartBleAdvertising(false, getSerialSuffix().getBytes());
            AbilityInterface.getInstance().sendEvent(msg);
        }
    }

    private void stopBleAdvertising() {
        if (DisplayUtils.useBtc) {
            Logger.info(TAG, "stopBleAdvertising()");
            MessageType.StopBleAdvertising msg = new MessageType.StopBleAdvertising();
            AbilityInterface.getInstance().sendEvent(msg);
        }
    }

    // Sends message to init Classic Bluetooth components
    private void initBtc() {
        Logger.info(TAG, "initBtc()");

        MessageType.InitBtc msg = new MessageType.InitBtc();
        AbilityInterface.getInstance().sendEvent(msg);
    }

    // Sends message to start Classic Bluetooth scanning
    private void startScanBtc() {
        // Sends the start request and arms a fresh scanTimer. Under useBtc, 5.5 s without an
        // accepted result clears the list and shows a not-found hint. Otherwise 20 s without any
        // named result deinits BTC and leaves the screen with a toast.
        Logger.info(TAG, "startScanBtc()");

        // Start scanning
        MessageType.StartScanBtc msg = new MessageType.StartScanBtc();
        AbilityInterface.getInstance().sendEvent(msg);

        // A new Timer each time, because scanTimer may already have been canceled by a rescan, a
        // pick or a match, and a canceled java.util.Timer throws when given a new task.
        scanTimer = new Timer();

        if (DisplayUtils.useBtc) {
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the list and dialog updates are
                    // posted to the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, "Scan Timeout");
                            pairedDevices.clear();
                            discoveredDevices.clear();
                            SpannableString errString = new SpannableString("未找到打印机\n\n\n请确认蓝牙权限是否打开\n请确认打印机电源是否开启");
                            scanDialog.setDevices(pairedDevices, discoveredDevices);
                            // Only the heading line is enlarged and bolded: both spans cover index
                            // 0 up to the heading's length, which is the prefix of errString. At
                            // density 3.0, 16 dp gives 48 px.
                            errString.setSpan(new AbsoluteSizeSpan((int) DisplayUtils.dpToPx(16, BleScanActivity.this)), 0, "未找到打印机".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            errString.setSpan(new StyleSpan(Typeface.BOLD), 0, "未找到打印机".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            scanDialog.showHint(errString, false);
                        }
                    });
                }
            }, 5500);
        } else {
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    deInitBtc();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BleScanActivity.this, getString(R.string.T006), Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    });
                }
            }, 20000);
        }
    }

    // Sends message to stop Classic Bluetooth scanning
    private void stopScanBtc(boolean connectOnStop, boolean scanOnStop) {
        Logger.info(TAG, "stopScanBtc(): " + connectOnStop + ", " + scanOnStop);

        this.connectOnStop = connectOnStop;
        this.scanOnStop = scanOnStop;

        MessageType.StopScanBtc msg = new MessageType.StopScanBtc();
        AbilityInterface.getInstance().sendEvent(msg);
    }

    // Sends message to connect with Classic Bluetooth
    private void connectBtc() {
        Logger.info(TAG, "connectBtc()");

        Logger.info(TAG, "mConnectionTimer start");
        // This 20 s watchdog covers the connect and the info, temperature and total-printed
        // replies, since on success only the total-printed result cancels it.
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info(TAG, "mConnectionTimer timeout...");
                        // Cleared before the deinit calls so their DONE events end the chain
                        // instead of restarting it.
                        connectAttemptValid = false;
                        deInitBle();
                        deInitBtc();

                        Toast.makeText(BleScanActivity.this, getString(R.string.T006), Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                });
            }
        }, 20000);

        // Uses btcBondedDevice, which the pick or the scan match sets before stopScanBtc(true,
        // ...) leads here.
        MessageType.ConnectBtc msg = new MessageType.ConnectBtc(btcBondedDevice.address);
        AbilityInterface.getInstance().sendEvent(msg);
    }

    // Sends message to exchange app info with printer
    private void exchangeInfo() {
        Logger.info(TAG, "exchangeInfo() " + Build.VERSION.SDK_INT);

        try {
            // Sends this app's version name, a fixed version string, the SDK level as text and the
            // serial suffix bytes. The reply arrives as event 12800.
            Messages.DeviceInfoResponse msg = new Messages.DeviceInfoResponse(getPackageManager().getPackageInfo(getPackageName(), 0).versionName, "10.024.00", String.valueOf(Build.VERSION.SDK_INT), getSerialSuffix().getBytes());
            AbilityInterface.getInstance().sendEvent(msg);
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package is not found, only the trace is printed and no request is sent.
            // The flow then waits until connectTimer fires.
            e.printStackTrace();
        }
    }

    // Sends message to get device temperature
    private void getTemperature() {
        Logger.info(TAG, "getTemperature()");
        // The reply comes back as event 12803.
        Messages.TemperatureResponse msg = new Messages.TemperatureResponse();
        AbilityInterface.getInstance().sendEvent(msg);
    }

    // Sends message to get total number of pages printed
    private void getTotalPrinted() {
        Logger.info(TAG, "getTotalPrinted()");
        // The reply arrives as event 12805, the last step of the handshake.
        Messages.TotalPrintedResponse msg = new Messages.TotalPrintedResponse();
        AbilityInterface.getInstance().sendEvent(msg);
    }

    /**
     * message must be an AbilityRequest, otherwise the cast throws. A result code of zero counts as
     * success.
     */
    private boolean isSuccess(Object message) {
        return (((AbilityMessage.AbilityRequest) message).getResult() == 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BusEvent event) {
        // ThreadMode.MAIN delivers on the main thread, so handleEvent runs on the same thread as
        // the timer callbacks posted through runOnUiThread.
        handleEvent(event);
    }

    /**
     * Time in ms of the last list refresh, from System.currentTimeMillis. A value of 0 lets the
     * next result through at once, because the difference is then far above 500.
     */
    long lastScanUpdate = 0;

    private void handleEvent(BusEvent event) {
        // Logs the code in hex while the case labels are decimal; for example, 320 is logged as
        // 0x140 and 12800 as 0x3200.
        Logger.info(TAG, "handleEvent: 0x" + Integer.toHexString(event.getCode()));

        switch (event.getCode()) {
            // ========== CLASSIC BLUETOOTH EVENTS ===========

            case 320: { // EVENT_BTC_INIT_DONE
                Logger.info(TAG, "EVENT_BTC_INIT_DONE");
                // Start scanning
                startScanBtc();
            }
            break;

            case 321: { // EVENT_BTC_DEINIT_DONE
                // With connectAttemptValid true, a BTC deinit is a restart. Under useBtc it
                // re-inits BTC; otherwise it deinits BLE, whose DONE event rechecks the BLE state.
                Logger.info(TAG, "EVENT_BTC_DEINIT_DONE " + connectAttemptValid);
                if (DisplayUtils.useBtc) {
                    if (connectAttemptValid) {
                        // Restart
                        initBtc();
                    }
                } else {
                    if (connectAttemptValid) {
                        // Restart
                        deInitBle();
                    }
                }
            }
            break;

            case 322: // EVENT_BTC_SCAN_START_DONE
                Logger.info(TAG, "EVENT_BTC_SCAN_START_DONE");
                break;

            case 324: { // EVENT_BTC_SCAN_STOP_DONE
                // Reads the flags stored by stopScanBtc. Every call here passes scanOnStop false,
                // so under useBtc only connectOnStop decides. Without useBtc, any stop-done starts
                // a connection.
                Logger.info(TAG, "EVENT_BTC_SCAN_STOP_DONE: " + connectOnStop);
                if (DisplayUtils.useBtc) {
                    if (connectOnStop) {
                        connectBtc();
                    }
                    if (scanOnStop) {
                        startScanBtc();
                    }
                } else {
                    // Start connection with target BT device
                    connectBtc();
                }
            }
            break;

            case 326: { // EVENT_BTC_CONNECT_DONE
                Logger.info(TAG, "mConnectionTimer cancel");
                MessageType.ConnectDone resultMsg = (MessageType.ConnectDone) event.getData();
                // The event data is cast to ConnectDone. A result of 0 saves the device's name and
                // address for the connection, then starts the info exchange; any other result goes
                // to onConnectFail.
                Logger.info(TAG, "EVENT_BTC_CONNECT_DONE " + resultMsg.getResult());

                if (resultMsg.getResult() == 0) {
                    // OK
                    if (DisplayUtils.useBtc) {
                        DeviceInfoStore.getInstance().saveConnection(getApplication(), getPackageName(), btcBondedDevice.name, btcBondedDevice.address);
                    } else {
                        DeviceInfoStore.getInstance().saveConnection(getApplication(), getPackageName(), targetDevice.name, targetDevice.address);
                    }
                    exchangeInfo();
                } else {
                    onConnectFail();
                }
            }
            break;

            case 330: { // EVENT_BTC_PAIRING
                Logger.info(TAG, "EVENT_BTC_PAIRING");
            }
            break;

            case 323: { // EVENT_BTC_UPDATE_SCAN_LIST
                // Add item to list
                if (DisplayUtils.useBtc) {
                    // The BTC result is converted to a ScanDevice for the dialog, then filtered by
                    // name. Null names are dropped, and a name must contain one of the two printer
                    // prefixes and must not contain the excluded substring.
                    ScanDevice scanDevice = toScanDevice(((MessageType.ScanListUpdate) event.getData()).getDevice());


                    if (scanDevice.name != null && (scanDevice.name.contains("HONOR Printer-") || scanDevice.name.contains("Printer-")) && !scanDevice.name.contains("HUAWEI")) {
                        // Any accepted result stops the not-found watchdog, even one that is
                        // deferred below.
                        scanTimer.cancel();

                        // Updates arriving less than 500 ms after the previous one wait out the rest
                        // of it
                        if (System.currentTimeMillis() - lastScanUpdate >= 500) {
                            // Replace an entry with the same name
                            List<ScanDevice> sameName = new ArrayList<>();
                            // Stops at the first name match, so only one old entry goes. The break
                            // also ends iteration right after removeAll, before the changed list
                            // could break the for-each iterator. Entries here have all passed the
                            // null-name filter, so each.name is non-null.
                            for (ScanDevice each : discoveredDevices) {
                                if (each.name.equals(scanDevice.name)) {
                                    sameName.add(each);
                                    discoveredDevices.removeAll(sameName);
                                    break;
                                }
                            }
                            discoveredDevices.add(scanDevice);

                            scanDialog.setDevices(pairedDevices, discoveredDevices);
                            lastScanUpdate = System.currentTimeMillis();
                        } else {
                            // Re-handles the same event once the 500 ms window ends. For example,
                            // if the last refresh was 200 ms ago, it runs again after 300 ms, and
                            // it can be deferred again if another refresh happened in the
                            // meantime.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handleEvent(event);
                                }
                            }, 500 - (System.currentTimeMillis() - lastScanUpdate));
                        }
                    }
                } else {
                    // Without useBtc, the scan connects on its own: the first result whose name
                    // equals targetDevice.name becomes the device to connect to.
                    BtcDevice scannedDevice = ((MessageType.ScanListUpdate) event.getData()).getDevice();

                    if (scannedDevice.name != null) {
                        // Any named result cancels the 20 s timeout, whether it matches or not.
                        scanTimer.cancel();
                        if (scannedDevice.name.equals(targetDevice.name)) {
                            Logger.info(TAG, "EVENT_BTC_UPDATE_SCAN_LIST MATCH...");
                            // Connect to the matching device
                            btcBondedDevice = scannedDevice;
                            stopScanBtc(true, false);
                        } else {
                            Logger.info(TAG, "EVENT_BTC_UPDATE_SCAN_LIST not match...");
                        }
                    }
                }
            }
            break;

            case 335: { // EVENT_BTC_NOTIFY_BT_SWITCH_CHANGE
                MessageType.SwitchChange switchChange = (MessageType.SwitchChange) event.getData();
                Logger.info("BasePresenter", "EVENT_BTC_NOTIFY_BT_SWITCH_CHANGE: " + switchChange.getState());
                // A switch state of 3 leaves the screen; other states are only logged.
                if (switchChange.getState() == 3) {
                    onBackPressed();
                }
            }
            break;

            // ========== BLE EVENTS ===========

            case 288: // EVENT_BLE_INIT_DONE
                Logger.info(TAG, "EVENT_BLE_INIT_DONE");
                // Under useBtc, a ready BLE stack leads to advertising and BTC init, and the BTC
                // init's DONE event starts the scan.
                if (DisplayUtils.useBtc) {
                    startBleAdvertising();
                    initBtc();
                }
                break;

            case 289: // EVENT_BLE_DEINIT_DONE
                Logger.info(TAG, "EVENT_BLE_DEINIT_DONE " + connectAttemptValid);
                // Re-enters the state check so the chain continues from the new BLE state. It is
                // skipped after a failure or a connect timeout.
                if (connectAttemptValid) {
                    // Restart
                    checkBleState();
                }
                break;

            case 297: { // EVENT_BLE_ADVERTISE_START_DONE
                MessageType.BleAdvertiseStartDone advertiseStartDone = (MessageType.BleAdvertiseStartDone) event.getData();
                Logger.d(TAG, "EVENT_BLE_ADVERTISE_START_DONE: " + advertiseStartDone.getResult());
                // Any nonzero advertising result ends the screen with a toast.
                if (advertiseStartDone.getResult() != 0) {
                    onBackPressed();
                    Toast.makeText(this, getString(R.string.T009), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // ========== APP EVENTS ===========

            case 12800: { // Info exchange result
                Messages.DeviceInfoRequest infoResult = (Messages.DeviceInfoRequest) event.getData();
                // Result 0 stores firmware, hardware, model and serial, then asks for the
                // temperature. Analytics start only if the stored preference flag is true, which
                // defaults to false.
                if (infoResult.getResult() == 0) {
                    DeviceInfoStore.getInstance().setFirmwareVersion(infoResult.getFirmware());
                    DeviceInfoStore.getInstance().setHardware(infoResult.getHardware());
                    DeviceInfoStore.getInstance().setModel(infoResult.getModel());
                    DeviceInfoStore.getInstance().setSerial(infoResult.getSerial());
                    getTemperature();
                    boolean analyticsEnabled = getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("isCheckBoxChecked", false);
                    Logger.d(TAG, "startHiAnalytic: " + analyticsEnabled);
                    if (analyticsEnabled) {
                        AnalyticsReporter.startHiAnalytics(infoResult.getSerial());
                    }
                } else {
                    Logger.info(TAG, "exchangeInfo() FAIL...");
                    onConnectFail();
                }
            }
            break;

            case 12803: { // Temperature result
                Logger.info(TAG, "getTemperature() DONE!!!");
                Messages.TemperatureRequest temperatureResult = (Messages.TemperatureRequest) event.getData();
                Logger.info(TAG, "getTemperature result: " + temperatureResult.getResult());
                Logger.info(TAG, "getTemperature: " + temperatureResult.getValue());
                if (isSuccess(temperatureResult)) {
                    DeviceInfoStore.getInstance().setTemperature(temperatureResult.getValue());
                    // Temperature is stored before the last handshake request is sent.
                    getTotalPrinted();
                } else {
                    onConnectFail();
                }
            }
            break;

            case 12805: { // Total printed result
                // The connection watchdog is canceled first, whatever the result, since this is
                // the last reply of the handshake.
                connectTimer.cancel();
                Messages.TotalPrintedRequest totalPrintedResult = (Messages.TotalPrintedRequest) event.getData();
                Logger.info(TAG, "getTotalPrinted result: " + totalPrintedResult.getResult());
                Logger.info(TAG, "getTotalPrinted: " + totalPrintedResult.getValue());
                // The value is stored before the result check, so a failed reply still writes it.
                DeviceInfoStore.getInstance().setTotalPrinted(totalPrintedResult.getValue());
                if (isSuccess(totalPrintedResult)) {
                    // Device saved in user preferences
                    ConnectionSettings.getInstance().setLastAddress(btcBondedDevice.address);
                    DeviceInfoStore.getInstance().setTotalPrinted(totalPrintedResult.getValue());
                    // Posts event 61441 for other subscribers and returns RESULT_OK to the caller.
                    EventBusHelper.post(new BusEvent(61441));
                    setResult(RESULT_OK);
                } else {
                    onConnectFail();
                }
                // Ends the screen on both paths; on success this is the only finish call.
                releaseTimers();
                finish();
            }
            break;
        }
    }

    /**
     * Lists the system adapter's bonded devices as name and address pairs, keeping only those
     * whose bond state is BOND_BONDED. The local pairedDevices hides the field of the same name.
     */
    private List<BtcDevice> getBondedDevices() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        List<BtcDevice> ret = new ArrayList<>();
        Set<BluetoothDevice> pairedDevices = bt.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                    ret.add(new BtcDevice(device.getName(), device.getAddress()));
            }
        }
        return ret;
    }

    /**
     * True only when the address is in both the adapter's bonded list and ConnectionSettings'
     * stored paired addresses. Matching uses exact string equality, so the case of the address
     * letters matters.
     */
    private boolean isPaired(List<BtcDevice> bondedDevices,
                             BtcDevice discovered) {
        for (BtcDevice each : bondedDevices) {
            if (each.address.equals(discovered.address)) {
                for (String address : ConnectionSettings.getInstance().getPairedDevices()) {
                    if (address.equals(discovered.address)) {
                        Logger.d(TAG, "isPaired: true");
                        return true;
                    }
                }
            }
        }
        Logger.d(TAG, "isPaired: false");
        return false;
    }

    /**
     * Copies name, address and serial field by field. toBtcDevice is its mirror, so the dialog and
     * the BTC layer carry the same three values.
     */
    private ScanDevice toScanDevice(BtcDevice in) {
        ScanDevice ret = new ScanDevice();
        ret.name = in.name;
        ret.address = in.address;
        ret.serial = in.serial;
        return ret;
    }

    private BtcDevice toBtcDevice(ScanDevice in) {
        BtcDevice ret = new BtcDevice();
        ret.name = in.name;
        ret.address = in.address;
        ret.serial = in.serial;
        return ret;
    }

    /**
     * Keeps at most the last six characters of Build.SERIAL. For example, a ten-character serial
     * yields its characters at indices 4 to 9, while shorter serials are used whole.
     */
    private String getSerialSuffix() {
        String ret = Build.SERIAL;
        if (ret.length() > 6) {
            ret = ret.substring(ret.length() - 6);
        }
        return ret;
    }

    /**
     * Shared failure exit. It clears connectAttemptValid so the deinit DONE events end the chain,
     * stops the connection watchdog, deinits both stacks, shows a toast and leaves through
     * onBackPressed with RESULT_CANCELED.
     */
    private void onConnectFail() {
        Logger.info(TAG, "Connection FAIL");
        connectAttemptValid = false;
        connectTimer.cancel();
        deInitBle();
        deInitBtc();

        Toast.makeText(this, getString(R.string.T006), Toast.LENGTH_SHORT).show();
        onBackPressed();
    }
}
