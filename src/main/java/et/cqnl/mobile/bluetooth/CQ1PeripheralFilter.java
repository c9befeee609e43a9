package et.cqnl.mobile.bluetooth;

/**
 * name and address may be null; requiredRssi applies only when negative, and 0 disables it.
 */
public class CQ1PeripheralFilter {
    /**
     * The device name to filter on. (Optional)
     */
    public String name;
    /**
     * The mac address to filter on. (Optional)
     */
    public String address;
    /**
     * Required rssi. Devices with a rssi lower than this value will be skipped
     */
    public int requiredRssi;
}
