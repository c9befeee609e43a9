/*
 * Single-method callback through which implementers signal a PeripheralInfo state change.
 */
package et.cqnl.mobile.bluetooth;

public interface PeripheralCallback {
    public void signalStateChange(PeripheralInfo info);
}
