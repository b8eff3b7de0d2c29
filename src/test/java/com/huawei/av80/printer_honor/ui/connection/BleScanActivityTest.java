/*
 * Exercises the Bluetooth scan screen, reached from Home's right_image while no printer is
 * connected. It works through AppStart.Run, which launches the app, taps views by id name, settles
 * loopers and renders the top screen as text lines. Devices are announced by ACTION_FOUND
 * broadcasts with names set on their shadows, and the list is read back from the rendered text.
 * The tests cover filtering and queuing of finds, rescanning, connecting with a tap, a printer
 * switched off before the tap, leaving the scan, and turning Bluetooth on first.
 */
package com.huawei.av80.printer_honor.ui.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.LaterStart;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.data.ConnectionSettings;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Find and connect, from Home with no printer connected, against the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaterStart.class)
public class BleScanActivityTest {

    /**
     * Each test gets a fresh Run, and tearDown finishes it so no state passes to the next test.
     */
    private final AppStart.Run run = new AppStart.Run(false);

    @After
    public void tearDown() {
        // Runs even when a test fails, so the app's state is not carried forward.
        LaterStart.finish(run);
    }

    @Test
    public void scanListsOnlyPrintersRescansAndATapConnects() {
        run.launch().tap("right_image");
        Activity scan = run.top();
        // At first only the printer that is on is listed. Discovery answers after a few settles.
        assertEquals(Arrays.asList("Printer-BBCC"), listedOnceFound());

        // what else the phone's discovery finds: only "Printer-" names that are not HUAWEI's
        found("00:11:22:33:44:01", "Headset-1");
        // Has the Printer- part but not at the start, so it is filtered out as well.
        found("00:11:22:33:44:02", "HUAWEI Printer-4402");
        run.settle();
        // There is no settle between these two finds, so the second arrives while the first is
        // still being handled.
        found("00:11:22:33:44:03", "Printer-4403");
        // a second printer found at once waits its turn instead of being dropped
        found("00:11:22:33:44:04", "Printer-4404");
        run.settle();
        // Finds keep their order of discovery, and the headset and the prefixed name are absent.
        assertEquals(Arrays.asList("Printer-BBCC", "Printer-4403", "Printer-4404"), listed());

        // the rescan empties the list and finds what is on now
        run.tap("dialog_ble_scan_rescan");
        // After the rescan only the printer that is on shows, which proves the old entries were
        // cleared.
        assertEquals(Arrays.asList("Printer-BBCC"), listedOnceFound());

        // Taps the only listed name, which connects to that printer.
        run.tap("TV_bleListItemName");
        // The scan returns RESULT_OK and Home shows S02002_01. The versions and temperature read
        // from the printer are stored, and its address is in both the paired set and the
        // bleDeviceAddr preference.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(scan.getString(R.string.S02002_01), ((TextView) run.top().findViewById(R.id.status_text)).getText());
        assertEquals("00.7C00", DeviceInfoStore.getInstance().getFirmwareVersion());
        assertEquals("00.7500", DeviceInfoStore.getInstance().getSecondModuleVersion());
        assertEquals(25, DeviceInfoStore.getInstance().getTemperature());
        assertTrue(ConnectionSettings.getInstance().getPairedDevices().contains(AppStart.PRINTER));
        assertTrue(run.app.getSharedPreferences(run.app.getPackageName(), 0)
                .getStringSet("bleDeviceAddr", null).contains(AppStart.PRINTER));
    }

    @Test
    public void printerSwitchedOffBeforeTheTapGivesT006AndCancels() {
        run.launch().tap("right_image");
        Activity scan = run.top();
        // The printer goes off after it was listed but before the tap.
        AppStart.Phone.printer.switchOff();

        run.tap("TV_bleListItemName");
        // The failed connect shows toast T006, cancels the scan and leaves Home showing N02002_05.
        assertEquals(scan.getString(R.string.T006), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertEquals(scan.getString(R.string.N02002_05), ((TextView) run.top().findViewById(R.id.status_text)).getText());
    }

    @Test
    public void leavingTheScanGoesBackToConnectingThePairedPrinter() {
        // dialog_ble_scan_exit leaves the scan without picking a printer.
        run.launch().tap("right_image").tap("dialog_ble_scan_exit");
        assertEquals(run.app.getString(R.string.S02002_01), ((TextView) run.top().findViewById(R.id.status_text)).getText());
    }

    @Test
    public void bluetoothOffHomeOffersToTurnItOnThenScans() {
        run.launch();
        // Bluetooth is turned off after launch, so Home's button offers the M048_00 dialog instead
        // of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        run.tap("right_image");
        assertTrue(run.screen().contains(run.app.getString(R.string.M048_00)));

        run.tap("dialog_common_positive");
        // the phone tells that Bluetooth is on
        run.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        run.settle();
        assertTrue(run.top() instanceof BleScanActivity);
        assertEquals(Arrays.asList("Printer-BBCC"), listed());
    }

    private void found(String address, String name) {
        // getRemoteDevice gives a device for any valid address. Its name is set on the shadow
        // before the broadcast carries the device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        run.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** The list once the scan has found something: discovery answers on its own time. */
    private List<String> listedOnceFound() {
        // Settles at most 20 times, then returns the list, empty or not, so a failing assert shows
        // what was on screen.
        for (int i = 0; i < 20 && listed().isEmpty(); i++) {
            run.settle();
        }
        return listed();
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        // A listed name appears in the rendered screen as a line indented two spaces, starting
        // with its view id and a colon. Every other line is skipped.
        for (String line : run.screen().split("\n")) {
            if (line.startsWith("  TV_bleListItemName: ")) {
                names.add(line.substring("  TV_bleListItemName: ".length()));
            }
        }
        return names;
    }
}
