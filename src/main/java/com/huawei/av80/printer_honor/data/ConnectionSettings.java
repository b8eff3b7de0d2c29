/*
 * Holds the pairing list in memory in one process-wide singleton. Names and addresses are two
 * separate insertion-ordered sets, not pairs, so two printers with the same name give two
 * addresses but only one name. The getters return the live sets, which DeviceInfoStore changes and
 * then copies into preferences.
 */
package com.huawei.av80.printer_honor.data;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The printers paired with this phone (names and addresses), the address of the last connected
 * one and the auto-connect switch. MyApplication fills the sets from the package-named
 * preferences (bleDeviceName, bleDeviceAddr); DeviceInfoStore writes them back.
 */
public class ConnectionSettings {

    private static ConnectionSettings instance;

    /**
     * A LinkedHashSet keeps the order in which entries were added and ignores a second add of the
     * same value.
     */
    private final Set<String> deviceNames = new LinkedHashSet<>();
    private final Set<String> deviceAddresses = new LinkedHashSet<>();
    private String lastAddress = "";
    private boolean autoConnectEnabled = true;

    public static synchronized ConnectionSettings getInstance() {
        if (instance == null) {
            instance = new ConnectionSettings();
        }
        return instance;
    }

    /**
     * Copies the names, so a set read from preferences is never changed.
     */
    public void setDeviceNames(Set<String> names) {
        deviceNames.clear();
        deviceNames.addAll(names);
    }

    public void setDeviceAddresses(Set<String> addresses) {
        // Copies the given set in the same way as setDeviceNames.
        deviceAddresses.clear();
        deviceAddresses.addAll(addresses);
    }

    public Set<String> getDeviceNames() {
        return deviceNames;
    }

    /**
     * The paired addresses; the set is live, so removing from it unpairs.
     */
    public Set<String> getPairedDevices() {
        return deviceAddresses;
    }

    /**
     * Looks at the addresses only; the names set plays no part.
     */
    public boolean hasPairedDevices() {
        return !deviceAddresses.isEmpty();
    }

    public void addPairedDevice(String name, String address) {
        deviceNames.add(name);
        deviceAddresses.add(address);
    }

    public void setLastAddress(String address) {
        lastAddress = address;
    }

    /**
     * Whether the connection service may connect to a paired printer on its own.
     */
    public boolean isAutoConnectEnabled() {
        return autoConnectEnabled;
    }
}
