/*
 * Callback for a device picked from a scan list, given its position.
 */
package com.huawei.av80.printer_honor.ui.connection;

import ability.bt.model.scan.entity.ScanDevice;

public interface DeviceSelectListener {
    void onDeviceSelected(int position, ScanDevice device);
}
