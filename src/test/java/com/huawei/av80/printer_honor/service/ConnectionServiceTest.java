/*
 * Launches the app with a paired, powered-on printer and checks what Home reports once
 * ConnectionService tries to connect it. Around each test the instance subscribes to the event bus
 * and records only the codes 61440 to 61442, in arrival order, so each test asserts the exact
 * sequence. The success case expects 61440 then 61441, along with the stored device name and
 * module version. The silent case holds the printer's monitor so the link gets no answer, and
 * expects 61440 then 61442.
 */
package com.huawei.av80.printer_honor.service;

import android.widget.TextView;
import app.event.BusEvent;
import app.event.EventBusHelper;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.LaterStart;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Auto-connect: the app starts with the stand-in printer paired (bonded) and on, and Home has
 * ConnectionService connect it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaterStart.Granted.class)
public class ConnectionServiceTest {

    private final AppStart.Run run = new AppStart.Run(false);
    /**
     * Filled on the main thread by onEvent and compared as a whole list, so a repeated or extra
     * code in range fails the test.
     */
    private final List<Integer> outcome = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        // Both bounds are inclusive: 61440, 61441 and 61442 are kept, and every other bus code is
        // dropped.
        if (event.getCode() >= 61440 && event.getCode() <= 61442) {
            outcome.add(event.getCode());
        }
    }

    @Before
    public void setUp() {
        EventBusHelper.register(this);
    }

    @After
    public void tearDown() {
        // Unregistering comes before finishing the run, so codes posted while the app shuts down
        // are not added to outcome.
        EventBusHelper.unregister(this);
        LaterStart.finish(run);
    }

    @Test
    public void homeConnectsThePairedPrinterByItself() {
        run.launch();
        // Order matters: the same two codes reversed, or 61441 twice, would fail.
        assertEquals(Arrays.asList(61440, 61441), outcome);
        assertTrue(run.top() instanceof HomeActivity);
        assertEquals(run.app.getString(R.string.S02002_01), ((TextView) run.top().findViewById(R.id.status_text)).getText());
        assertEquals("Printer-BBCC", DeviceInfoStore.getInstance().getDeviceName());
        assertEquals("00.7500", DeviceInfoStore.getInstance().getSecondModuleVersion());
    }

    @Test
    public void aPrinterThatStaysSilentTimesOutAfterTwentySeconds() {
        // the printer takes the link but answers nothing while the test holds it
        synchronized (AppStart.Phone.printer) {
            long start = System.currentTimeMillis();
            run.launch();
            // Waits until the timeout code is recorded; the first argument bounds how long the
            // wait may last.
            LaterStart.until(40, () -> outcome.contains(61442));
            // Because the lock is held across the launch, the timeout code must not arrive before
            // 20000 ms have passed.
            assertTrue(System.currentTimeMillis() - start >= 20000);
        }
        // Checked after the lock is released; by then no 61441 has been recorded.
        assertEquals(Arrays.asList(61440, 61442), outcome);
        assertEquals(run.app.getString(R.string.N02002_05), ((TextView) run.top().findViewById(R.id.status_text)).getText());
    }
}
