/*
 * Checks that EventBusHelper.post delivers to a subscriber registered on the default EventBus, and
 * that EventBusHelper.unregister stops delivery and tolerates a second call for a subscriber no
 * longer registered.
 */
package app.event;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBusHelperTest {

    public static class Subscriber {
        final List<BusEvent> received = new ArrayList<>();

        @Subscribe
        public void onEvent(BusEvent event) {
            received.add(event);
        }
    }

    @Test
    public void postedEventReachesDefaultBusSubscriberAndLeavingTwiceIsHarmless() {
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);

        BusEvent event = new BusEvent(39221);
        event.setData(3);
        // The default thread mode delivers on the posting thread before post returns, so the count
        // can be checked at once.
        EventBusHelper.post(event);

        assertEquals(1, subscriber.received.size());
        assertEquals(39221, subscriber.received.get(0).getCode());
        assertEquals(3, subscriber.received.get(0).getData());

        EventBusHelper.unregister(subscriber);
        // The second unregister must not throw, and the later post must reach nothing.
        EventBusHelper.unregister(subscriber);
        EventBusHelper.post(new BusEvent(5704));
        assertEquals(1, subscriber.received.size());
    }
}
