/*
 * Plain holder for one Bluetooth Classic device's name, address and serial; every field is public
 * and may stay null.
 */
package ability.bt.model.btc.entity;

/**
 * A Bluetooth Classic device as the scan or the bonded list gives it. A scan gives name and
 * address; serial comes from a ScanDevice.
 */
public class BtcDevice {

    public String name;
    public String address;
    public String serial;

    public BtcDevice() {
    }

    public BtcDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
