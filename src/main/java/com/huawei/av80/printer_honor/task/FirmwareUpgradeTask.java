/*
 * Registers itself on the event bus, sends an AckResponse through AbilityInterface, and turns the
 * printer's bus events into listener calls. It stays registered until a terminal event (done,
 * cancelled or link lost) or a refused send. It unregisters before telling the listener, so no
 * later event reaches it.
 */
package com.huawei.av80.printer_honor.task;

import ability.AbilityInterface;
import ability.core.AbilityMessage;
import ability.core.Messages;

import app.event.BusEvent;
import app.event.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Second stage of the firmware upgrade: tells the printer to install the firmware it has just
 * received (command 12306, 274755 after the transfer's 274752-274754) and relays what the printer
 * reports until the upgrade ends. Events arrive on the main thread, so the listener runs there.
 */
public class FirmwareUpgradeTask {
    /**
     * Must be set before execute(): every outcome calls it without a null check.
     */
    private FirmwareUpgradeListener listener;

    public interface FirmwareUpgradeListener {
        void onSuccess();

        void onProgress(int percent);

        void onFailure();

        void onRetry();

        void onDismiss();
    }

    public void setListener(FirmwareUpgradeListener listener) {
        this.listener = listener;
    }

    public void execute() {
        // Registering before the send means no reply can arrive before the subscription exists.
        EventBusHelper.register(this);
        // The command is refused when the printer is not holding a received firmware.
        if (!AbilityInterface.getInstance().sendEvent(new Messages.AckResponse())) {
            EventBusHelper.unregister(this);
            // A refused send is reported at once on the caller's thread, not through the bus.
            listener.onFailure();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        // Any other bus code is ignored and the task stays registered; 12562 and 12563 carry an
        // AbilityRequest whose result is read.
        switch (event.getCode()) {
            // upgrade progress, the percentage in the result
            case 12562:
                listener.onProgress(((AbilityMessage.AbilityRequest) event.getData()).getResult());
                break;
            // upgrade done, 0 when the new firmware runs
            case 12563:
                EventBusHelper.unregister(this);
                if (((AbilityMessage.AbilityRequest) event.getData()).getResult() == 0) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
                break;
            // the printer cancelled the upgrade
            case 12561:
                EventBusHelper.unregister(this);
                listener.onDismiss();
                break;
            // link lost before the end: connect the printer again and retry
            case 328:
                EventBusHelper.unregister(this);
                listener.onRetry();
                break;
            default:
                break;
        }
    }
}
