/*
 * Lists the fifteen states of the engine's state machine, which starts in INIT.
 */
package et.cqnl.mobile.bluetooth;

public enum PeripheralEngineState {
    GLOBAL,
    NO_BLUETOOTH,
    INIT,
    IDLE,
    SCANNING,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    PAIRING_RUNNING,
    PAIRING_SUCCESS,
    PAIRING_FAILED,
    BLUETOOTH_BROKEN,
    UNPAIRING,
    PAIRING,
    SLEEP
}
