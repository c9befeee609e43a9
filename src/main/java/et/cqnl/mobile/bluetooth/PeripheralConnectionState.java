/*
 * Peripheral connection lifecycle; CONNECTED is entered only after service discovery.
 */
package et.cqnl.mobile.bluetooth;

public enum PeripheralConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
