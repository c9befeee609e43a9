package et.cqnl.mobile.alarm;

import android.bluetooth.BluetoothGatt;

/**
 * Used for tracking Bluetooth connection status. 
 */
public class BluetoothConnectionStatus {

    /**
     * The Bluetooth stack would emit a symbolic value of 133.
     */
    public final static int UNDEFINED_ERROR = 133;

    /**
     * This value is the default and means that the connection has been established.
     */
    public final static int OK = BluetoothGatt.GATT_SUCCESS;

}
