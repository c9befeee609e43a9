package et.cqnl.mobile.bluetooth.CQ1;

/**
 * Device information read from a CQ-1 on connect: the Device Information strings and the reset
 * counter. The strings are never null; a missing value is an empty string.
 */
public class CQ1CommonData {
    private final String manufacturer;
    private final String modelNumber;
    private final String pnsnNumber;
    private final String firmware;
    private final String softwareRevision;
    private final int resetCounter;

    public CQ1CommonData(String manufacturer, String modelNumber, String pnsnNumber, String firmware, String softwareRevision, int resetCounter) {
        this.manufacturer = manufacturer != null ? manufacturer : "";
        this.modelNumber = modelNumber != null ? modelNumber : "";
        this.pnsnNumber = pnsnNumber != null ? pnsnNumber : "";
        this.firmware = firmware != null ? firmware : "";
        this.softwareRevision = softwareRevision != null ? softwareRevision : "";
        this.resetCounter = resetCounter;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * The serial number string of the device.
     */
    public String getPnsnNumber() {
        return pnsnNumber;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    /**
     * How often the device has restarted, as counted by the device itself.
     */
    public int getResetCounter() {
        return resetCounter;
    }
}
