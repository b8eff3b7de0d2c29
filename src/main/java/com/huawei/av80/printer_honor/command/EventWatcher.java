/*
 * Hands out Watch objects, each tied to one bus code. observe stores the observer and registers
 * the watch; every matching event then reaches the observer together with the watch itself, so the
 * observer can call stop from inside the callback. Several watches on the same code each receive
 * the event.
 */
package com.huawei.av80.printer_honor.command;

import app.event.BusEvent;
import app.event.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Watches the bus for one event code: every such event reaches the observer, on the main thread,
 * until the watch is stopped.
 */
public class EventWatcher {

    private static EventWatcher instance = null;

    public interface Observer {
        void onEvent(BusEvent event, Watch watch);
    }

    public static EventWatcher getInstance() {
        if (instance == null) {
            instance = new EventWatcher();
        }
        return instance;
    }

    /**
     * Each call makes a new Watch; watches are never shared or reused.
     */
    public Watch watch(int code) {
        return new Watch(code);
    }

    public static class Watch {

        private final int code;
        private Observer observer;

        private Watch(int code) {
            this.code = code;
        }

        public void observe(Observer observer) {
            this.observer = observer;
            EventBusHelper.register(this);
        }

        public void stop() {
            EventBusHelper.unregister(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(BusEvent event) {
            if (event.getCode() == code) {
                observer.onEvent(event, this);
            }
        }
    }
}
