/*
 * Wraps a single printer request and its reply. The Builder collects the request, the expected bus
 * code and the listener. execute registers the command on the bus and then sends the request;
 * onEvent waits for the expected code, unregisters, and passes the whole BusEvent, not just its
 * data, to the listener. An instance handles one reply and ignores events after it.
 */
package com.huawei.av80.printer_honor.command;

import ability.AbilityInterface;
import ability.core.AbilityMessage;
import app.event.BusEvent;
import app.event.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One request to the printer: sent through AbilityInterface, answered once, on the main thread,
 * with the first bus event of the expected code. A request the printer layer refuses is never
 * answered.
 */
public class Command {

    public interface ResponseListener {
        void onResponse(Object response);
    }

    private AbilityMessage.AbilityResponse request;
    /**
     * Stays 0 when expect is never called on the builder.
     */
    private int expected;
    private ResponseListener listener;

    private Command(Builder builder) {
        request = builder.request;
        expected = builder.expected;
        listener = builder.listener;
    }

    public void execute() {
        // Registering before sending means a reply posted as soon as the request goes out is
        // already caught.
        EventBusHelper.register(this);
        if (!AbilityInterface.getInstance().sendEvent(request)) {
            EventBusHelper.unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        if (event.getCode() == expected) {
            // Unregistering before the callback stops a second event with the same code from
            // reaching the listener again.
            EventBusHelper.unregister(this);
            listener.onResponse(event);
        }
    }

    public static class Builder {

        private AbilityMessage.AbilityResponse request;
        private int expected;
        private ResponseListener listener;

        public Builder request(AbilityMessage.AbilityResponse request) {
            this.request = request;
            return this;
        }

        public Builder expect(int code) {
            this.expected = code;
            return this;
        }

        /**
         * Required, because onEvent calls the listener without a null check.
         */
        public Builder onResponse(ResponseListener listener) {
            this.listener = listener;
            return this;
        }

        public Command build() {
            return new Command(this);
        }
    }
}
