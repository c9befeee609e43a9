/*
 * Names the events fired into the engine's state machine; one the current state does not permit is
 * skipped when checked, or else logged and ignored.
 */
package et.cqnl.mobile.bluetooth;

public enum PeripheralEngineTrigger {
    INITIALIZED,
    START_PAIR,
    STOP_PAIRING,
    CONNECTED,
    DISCONNECT,
    DISCONNECTED,
    UNPAIR,
    UNPAIRED,
    PAIRING_FAILED,
    PAIRING_SUCCESS,
    SLEEP,
    SCANNING_TIMEOUT,
    CONNECT,
    CONNECT_FAILED,
    NEXT_STATE,
    STATE_TIMEOUT,
    RESET,
    BLUETOOTH_BROKEN,
    CANCEL,
    BLUETOOTH_ENABLED,
    BLUETOOTH_DISABLED
}
