/*
 * Dispatches printer bus events to overridable hooks for each screen's presenter. The constructor
 * registers the instance with EventBusHelper, so every subclass instance receives events as soon
 * as it is built, until onDestroy unregisters it. onEvent switches on the event code; for the
 * switch and battery codes it first casts the event data to the message type, then calls the hook.
 * Apart from onStateChanged, which keeps the battery in DeviceInfoStore, every hook is empty, so a
 * subclass overrides only the ones it needs.
 */
package com.huawei.av80.printer_honor.base;

import ability.core.MessageType;
import ability.core.Messages;
import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.data.DeviceInfoStore;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the screens' presenters. It is on the event bus from its constructor until onDestroy,
 * and turns the printer's connection, battery and Bluetooth switch events into the hooks below,
 * always on the main thread.
 */
public abstract class BasePresenter {
    /**
     * Set by a presenter that wants to retry auto connection when the app comes back to the
     * foreground (bus event 40960).
     */
    protected boolean pendingAutoConnect = false;

    public BasePresenter() {
        EventBusHelper.register(this);
    }

    public void onDestroy() {
        // A presenter that is dropped without this call stays registered and keeps getting events.
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        switch (event.getCode()) {
            case 328: // BTC disconnected
                onDisconnected();
                break;
            case 335: // Bluetooth switched: state 2 on, 3 turning off
                // The data of code 335 must be a MessageType.SwitchChange, and that of 12672 a
                // Messages.BatteryStatusChange, or the casts throw; switch states other than 2 and
                // 3 call no hook.
                int switchState = ((MessageType.SwitchChange) event.getData()).getState();
                if (switchState == 2) {
                    onBtSwitchOn();
                } else if (switchState == 3) {
                    onBtSwitchOff();
                }
                break;
            case 12672: // battery level and charging changed
                Messages.BatteryStatusChange battery = (Messages.BatteryStatusChange) event.getData();
                onStateChanged(battery.isCharging(), battery.getLevel());
                break;
            case 40960: // app back in the foreground
                // The flag is not cleared here, so the hook runs on every return to the foreground
                // until the presenter resets it.
                if (pendingAutoConnect) {
                    onPendingAutoConnect();
                }
                break;
            case 61440: // ConnectionService found a paired printer and connects
                onConnecting();
                break;
            case 61441: // printer connected and its info read
                // onConnectionRestored runs before onConnected, so a subclass that overrides both
                // always sees the restore first.
                onConnectionRestored();
                onConnected();
                break;
            case 61442: // connection attempt failed or timed out
                onConnectStopped();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the printer's battery in DeviceInfoStore: charging, and the level 0..5.
     */
    protected void onStateChanged(boolean charging, int level) {
        // A subclass that overrides this must call super, or the status list, which reads these
        // values from DeviceInfoStore, keeps showing the old battery.
        DeviceInfoStore.getInstance().setCharging(charging);
        DeviceInfoStore.getInstance().setBatteryLevel(level);
    }

    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    protected void onConnecting() {
    }

    protected void onConnectionRestored() {
    }

    protected void onConnectStopped() {
    }

    protected void onPendingAutoConnect() {
    }

    protected void onBtSwitchOn() {
    }

    protected void onBtSwitchOff() {
    }

    protected void onPermissionResult(boolean isGranted, int requestCode) {
    }

    protected void onPermissionDenied() {
    }

    protected void onPermissionBlocked() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }
}
