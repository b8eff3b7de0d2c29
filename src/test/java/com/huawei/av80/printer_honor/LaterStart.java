/*
 * Sets up AppStart.Phone with preferences that mark the guide as played and the contract as
 * accepted, and gives the printer tests two helpers. until drives the main looper until a
 * condition holds. finish closes the run and asks both links to de-initialise, then uses until to
 * wait for both states to reach 9. It then clears the stored printer info, pauses and drains the
 * main looper, so the next test inherits a closed, idle layer.
 */
package com.huawei.av80.printer_honor;

import ability.AbilityInterface;
import ability.core.MessageType;
import android.Manifest;
import android.os.Looper;

import com.huawei.av80.printer_honor.data.DeviceInfoStore;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AppStart's phone on a later start (the guide and the contract done before), for the tests that
 * run the printer jobs through AppStart.Run. AbilityInterface, its machines and the event bus live
 * as long as the process, so every test hands them on closed and idle (finish), as the tests of the
 * printer layer do.
 */
public class LaterStart extends AppStart.Phone {

    @Override
    protected String prefs() {
        // Maps the LaunchActivity preference file to its two flags, both true, so the start takes
        // the path of a later start.
        return "{\"ui.home.LaunchActivity\": {\"isPlayedBefore\": true, \"isContractOK\": true}}";
    }

    /**
     * The app holds the location permission already, so Home connects a paired printer by itself.
     */
    public static class Granted extends LaterStart {
        @Override
        public void onCreate() {
            // Granted before super.onCreate so the start already sees the permission when it runs.
            shadowOf(this).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            super.onCreate();
        }
    }

    /**
     * Closes the run (screens, services, the printer switched off), then both links.
     */
    public static void finish(AppStart.Run run) {
        run.close();
        AbilityInterface.getInstance().sendEvent(new MessageType.DeInitBtc());
        AbilityInterface.getInstance().sendEvent(new MessageType.DeInitBle());
        // Both links must report the same end state; until fails the test if that takes more than
        // 30 real seconds.
        until(30, () -> AbilityInterface.getBtcState() == 9 && AbilityInterface.getBleState() == 9);
        DeviceInfoStore.getInstance().clearPrinterInfo();
        // The bus delivers to the main thread through one message at a time; one left in the
        // queue Robolectric empties after the test would hold back every later delivery.
        AppStart.pause(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app's main thread until done, for at most that many seconds of real time.
     */
    public static void until(int seconds, BooleanSupplier done) {
        // The deadline is in wall-clock time, while idleFor moves Robolectric's clock on by 50 ms
        // each turn.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real pause gives the link threads time to run between turns of the main looper.
            AppStart.pause(20);
        }
        // Checked once more, so a timeout fails the test here instead of letting it go on.
        assertTrue(done.getAsBoolean());
    }
}
