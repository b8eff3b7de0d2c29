/*
 * Fills the six rows of the printer status list from the DeviceInfoStore singleton, reading it
 * again each time a row is bound, so rebinding the list shows the latest stored values.
 * PrinterStatusAdapter calls updateItem with the position being bound. Each case sets the row's
 * title and then its value, icon or update mark through the base class setters, which work only
 * while that bind is in progress. getItemCount limits which positions are ever passed in.
 */
package com.huawei.av80.printer_honor.adapter;

import android.content.Context;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.base.PrinterStatusAdapter;
import com.huawei.av80.printer_honor.data.DeviceInfoStore;
import com.huawei.av80.printer_honor.util.DisplayUtils;

/**
 * Printer status rows shown in a list.
 */

public class DeviceStatusItems extends PrinterStatusAdapter {

    /**
     * Used only to read the unit string that row 1 appends to the printed count.
     */
    private Context context;

    public DeviceStatusItems(Context context){
        this.context = context;
    }

    /**
     * Row index selects the title and value: 0 name, 1 printed count, 2 battery icon, 3
     * temperature, 4 firmware, 5 update flag. Any other index matches no case and sets nothing.
     */
    @Override
    public void updateItem(int row) {
        switch (row) {

            case 0:
                setTitle(R.string.M01003_01);
                setValue(DeviceInfoStore.getInstance().getDeviceName());
                break;

            case 1:
                setTitle(R.string.M01003_02);
                // A count of 12, for example, is shown as "12", a space and then the M01003_03
                // string.
                setValue(DeviceInfoStore.getInstance().getPrintedCount() + " " + context.getString(R.string.M01003_03));
                break;

            case 2:
                setTitle(R.string.M01003_04);
                // Charging overrides the level. Levels 0 and 1 both show battery_0 and are the
                // only ones passing true. A level above 5 matches no branch, so no icon is set.
                if (DeviceInfoStore.getInstance().isCharging()) {
                    // Passing false sets a transparent colour filter, so a reused icon view loses
                    // any red tint left from an earlier low-battery bind.
                    setIcon(R.drawable.battery_charging, false);
                } else if (DeviceInfoStore.getInstance().getBatteryLevel() <= 0) {
                    setIcon(R.drawable.battery_0, true);
                } else if (DeviceInfoStore.getInstance().getBatteryLevel() <= 1) {
                    setIcon(R.drawable.battery_0, true);
                } else if (DeviceInfoStore.getInstance().getBatteryLevel() <= 2) {
                    setIcon(R.drawable.battery_1, false);
                } else if (DeviceInfoStore.getInstance().getBatteryLevel() <= 3) {
                    setIcon(R.drawable.battery_2, false);
                } else if (DeviceInfoStore.getInstance().getBatteryLevel() <= 4) {
                    setIcon(R.drawable.battery_3, false);
                } else if (DeviceInfoStore.getInstance().getBatteryLevel() <= 5) {
                    setIcon(R.drawable.battery_4, false);
                }
                break;

            case 3:
                setTitle(R.string.M01003_05);
                // The temperature is stored as a whole number of degrees, so 31 is shown as "31
                // °C".
                setValue(DeviceInfoStore.getInstance().getTemperature() + " \u00b0C");
                break;

            case 4:
                setTitle(R.string.M01003_08);
                // With showModuleVersions, firmware "ab" (the printer module) and Bluetooth module
                // "d2" give "AB(AB+D2)". Without it, only "AB" is shown.
                setValue(DisplayUtils.showModuleVersions ?
                        DeviceInfoStore.getInstance().getFirmwareVersion().toUpperCase()+"("+ DeviceInfoStore.getInstance().getFirmwareVersion().toUpperCase()+"+"+DeviceInfoStore.getInstance().getSecondModuleVersion().toUpperCase()+")" : DeviceInfoStore.getInstance().getFirmwareVersion().toUpperCase());
                break;
            case 5:
                // compareTo compares the strings character by character, not as numbers, so module
                // versions must keep the same fixed-width layout. Uppercasing both sides keeps
                // letter digits comparable.
                setTitle(R.string.M01003_09);

                // An update is flagged when either module version is below its minimum
                if ((DeviceInfoStore.getInstance().getFirmwareVersion().toUpperCase()).compareTo("00.7D00".toUpperCase()) < 0 ||
                        (DeviceInfoStore.getInstance().getSecondModuleVersion().toUpperCase()).compareTo("00.7500".toUpperCase()) < 0){
                    // For example, "00.7C00" against "00.7D00" first differs at the fifth
                    // character, where 'C' sorts before 'D', so the result is negative and the
                    // mark is shown; an equal version gives 0 and no mark.
                    setUpdateAvailable(true);
                }else{
                    setUpdateAvailable(false);
                }
                // Only this row calls refresh(), after the update flag is set.
                refresh();
                break;

            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Must equal the number of cases in updateItem (0 to 5).
        return 6;
    }
}
