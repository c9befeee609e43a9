/*
 * Holds the status and device details that the engine reports to its callback, as plain public
 * fields changed in place and passed by reference. Every text field starts empty rather than null,
 * the numbers start at zero and the pairing deadline starts at null.
 */
package et.cqnl.mobile.bluetooth;

import java.util.Date;

public class PeripheralInfo {
    // The key of the current state
    public String stateKey = "INIT";

    public String BluetoothAddress = "";
    public String Manufacturer = "";
    public String PnsnNumber = "";
    public String ModelNumber = "";
    public String Firmware = "";
    public String SoftwareRev = "";
    public byte BatteryValue = 0;
    public int Rssi = 0;
    /**
     * Set to true by updateConfig whenever a new peripheral configuration arrives.
     */
    public boolean CheckUpdateNeeded = false;
    public float cached_buttons_timeout = 0.0f;
    public float bluetoothConnectionMinimumInterval = 0.0f;
    public float bluetoothConnectionMaximumInterval = 0.0f;
    public float bluetoothConnectionSupervisorTimeout = 0.0f;
    /**
     * Filled in by pair with the pairing deadline; null until then.
     */
    public Date bluetoothPairingTimeoutTimestamp = null;

    public PeripheralInfo () {}

    /**
     * Restores every field to its declared default, including stateKey back to INIT.
     */
    public void clear() {
        stateKey = "INIT";
        BluetoothAddress = "";
        Manufacturer = "";
        ModelNumber = "";
        PnsnNumber = "";
        Firmware = "";
        SoftwareRev = "";
        BatteryValue = 0;
        Rssi = 0;
        CheckUpdateNeeded = false;
        cached_buttons_timeout = 0.0f;
        bluetoothConnectionMinimumInterval = 0.0f;
        bluetoothConnectionMaximumInterval = 0.0f;
        bluetoothConnectionSupervisorTimeout = 0.0f;
        bluetoothPairingTimeoutTimestamp = null;
    }


}
