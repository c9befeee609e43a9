package et.cqnl.mobile.bluetooth;

/**
 * Connection events of a Peripheral. connected comes after service discovery, connectFailed once
 * all connect attempts are used up, and disconnected when an established link drops.
 */
public interface IPeripheralListener {
    void connected();
    void connectFailed();
    void disconnected(String reason);
}
