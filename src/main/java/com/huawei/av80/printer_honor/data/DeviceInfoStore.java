/*
 * Holds the connected printer's name, address, versions, battery, temperature and print count in
 * one singleton that presenters write and the status list reads. saveConnection makes a printer
 * current, adds it to ConnectionSettings and saves the paired sets to preferences.
 * resetConnectionState removes the current printer from those sets, and clearPrinterInfo wipes the
 * printer fields. Only getInstance is synchronized; the fields themselves are read and written
 * without locking.
 */
package com.huawei.av80.printer_honor.data;

import android.content.Context;

import java.util.HashSet;

/**
 * What is known about the connected printer. The printer reports two firmware versions: its own
 * (firmware) and its Bluetooth module's (sent as hardware). Strings start empty, never null.
 */
public class DeviceInfoStore {

    private static DeviceInfoStore instance;

    private String targetName = "";
    private String targetAddress = "";
    private String model = "";
    private String deviceName = "";
    private String address = "";
    private String serial = "";
    private String firmwareVersion = "";
    private String hardware = "";
    /**
     * These defaults describe a disconnected printer, and clearPrinterInfo restores them.
     */
    private int batteryLevel = 0;
    private boolean charging = false;
    private int temperature = 0;
    private int totalPrinted = 0;

    public static synchronized DeviceInfoStore getInstance() {
        if (instance == null) {
            instance = new DeviceInfoStore();
        }
        return instance;
    }

    /**
     * The paired printer the connection service has found and is about to connect to.
     */
    public void setTargetAddress(String address) {
        targetAddress = address;
    }

    public void setTargetName(String name) {
        targetName = name;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * The printer's own firmware version, e.g. "00.7D00".
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    /**
     * The Bluetooth module's firmware version, e.g. "00.7500"; the printer sends it as hardware.
     */
    public String getSecondModuleVersion() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    /**
     * 0 (empty) to 5 (full).
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int level) {
        // There is no range check, so a value outside 0 to 5 is stored as given.
        batteryLevel = level;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getPrintedCount() {
        return totalPrinted;
    }

    public void setTotalPrinted(int count) {
        totalPrinted = count;
    }

    /**
     * The printer just connected: it becomes the current printer and is added to the paired
     * printers, which are saved.
     */
    public void saveConnection(Context context, String prefsName, String name, String address) {
        deviceName = name;
        this.address = address;
        ConnectionSettings.getInstance().addPairedDevice(name, address);
        // The sets change in memory first and saveAppInfo then writes them, so the saved
        // preferences include this printer.
        saveAppInfo(context, prefsName);
    }

    /**
     * Forgets the pairing with the current printer and the printer it was about to connect to.
     */
    public void resetConnectionState() {
        // Call this before clearPrinterInfo, which empties the address and name used here for the
        // removal; only memory changes, and the preferences still list the printer until
        // saveAppInfo runs again.
        ConnectionSettings.getInstance().getPairedDevices().remove(address);
        ConnectionSettings.getInstance().getDeviceNames().remove(deviceName);
        // The current printer's own fields are left as they are; clearPrinterInfo is what wipes
        // them.
        targetName = "";
        targetAddress = "";
    }

    public void clearPrinterInfo() {
        // The paired sets and the target name and address are left untouched.
        model = "";
        deviceName = "";
        address = "";
        serial = "";
        firmwareVersion = "";
        hardware = "";
        batteryLevel = 0;
        charging = false;
        temperature = 0;
        totalPrinted = 0;
    }

    /**
     * Writes copies of the paired printers to the preferences named prefsName, where
     * MyApplication reads them back on the next start.
     */
    public void saveAppInfo(Context context, String prefsName) {
        // Fresh HashSet copies are stored, so later edits to the live sets cannot change the set
        // handed to the editor. The copies drop the insertion order, so sets reloaded from
        // preferences come back in any order. apply writes to disk in the background and reports
        // no failure.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putStringSet("bleDeviceName", new HashSet<>(ConnectionSettings.getInstance().getDeviceNames()))
                .putStringSet("bleDeviceAddr", new HashSet<>(ConnectionSettings.getInstance().getPairedDevices()))
                .apply();
    }
}
