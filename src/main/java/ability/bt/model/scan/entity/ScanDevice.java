/*
 * Public-field holder for a listed printer's name, address and serial.
 */
package ability.bt.model.scan.entity;

/**
 * A printer listed on the scan screen and chosen as the target.
 */
public class ScanDevice {

    public String name;
    public String address;
    public String serial;
}
