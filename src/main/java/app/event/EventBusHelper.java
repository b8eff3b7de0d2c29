/*
 * Wraps the default EventBus in static calls so the app registers, unregisters and posts BusEvents
 * in one place.
 */
package app.event;

import org.greenrobot.eventbus.EventBus;

/**
 * Static access to the default EventBus, so subscribers registered here and through
 * EventBus.getDefault() see the same events.
 */
public class EventBusHelper {

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    /**
     * An object that is not registered is left alone, so leaving a state twice is harmless.
     */
    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * Every subscriber for BusEvent receives the same object, so a change one makes to its data is
     * seen by the rest.
     */
    public static void post(BusEvent event) {
        EventBus.getDefault().post(event);
    }
}
