/*
 * Checks the round trip of a paired printer through shared preferences.
 * DeviceInfoStore.saveConnection writes the name and address sets, and a simulated restart reads
 * them back into ConnectionSettings. resetConnectionState followed by saveAppInfo must then leave
 * both the singleton and the stored sets empty.
 */
package com.huawei.av80.printer_honor.data;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionSettingsTest {

    @Test
    public void pairedPrinterIsKeptInPreferencesRestoredAndForgottenOnUnpair() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        ConnectionSettings settings = ConnectionSettings.getInstance();
        // The singleton outlives tests, so its sets are emptied first; otherwise an earlier
        // pairing could satisfy the assertions.
        settings.setDeviceNames(Collections.<String>emptySet());
        settings.setDeviceAddresses(Collections.<String>emptySet());

        DeviceInfoStore.getInstance().saveConnection(app, pkg, "Printer-1", "00:11:22:33:44:55");

        // a new start reads the sets back the way MyApplication does
        SharedPreferences prefs = app.getSharedPreferences(pkg, 0);
        // Emptied again so the assertions below can pass only from what the preferences held.
        settings.setDeviceNames(Collections.<String>emptySet());
        settings.setDeviceAddresses(Collections.<String>emptySet());
        settings.setDeviceNames(prefs.getStringSet("bleDeviceName", new HashSet<String>()));
        settings.setDeviceAddresses(prefs.getStringSet("bleDeviceAddr", new HashSet<String>()));
        assertTrue(settings.hasPairedDevices());
        assertEquals(Collections.singleton("00:11:22:33:44:55"), settings.getPairedDevices());

        DeviceInfoStore.getInstance().resetConnectionState();
        DeviceInfoStore.getInstance().saveAppInfo(app, pkg);
        assertFalse(settings.hasPairedDevices());
        // The null default makes isEmpty throw if saveAppInfo removed the key instead of writing
        // an empty set.
        assertTrue(prefs.getStringSet("bleDeviceAddr", null).isEmpty());
        assertTrue(prefs.getStringSet("bleDeviceName", null).isEmpty());
    }
}
