/*
 * Static helpers for Bluetooth LE code. They tear down a GATT connection and log failures through
 * RuntimeController instead of throwing them. They turn adapter, profile and GATT status integers
 * into readable names for logs, and they log a warning when the calling thread's id is not 1. The
 * class keeps no state, and every method works only on its arguments and the current thread.
 */
package et.cqnl.cqmobile.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static.
 */
public abstract class BluetoothLETools {
    private static final String TAG = BluetoothLETools.class.getSimpleName();
    
    
    /**
     * A null gatt is ignored. close() runs even when disconnect() throws, because each call has
     * its own try, so the GATT handle is still released.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void disconnectBluetoothGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (Exception e) {
                RuntimeController.getInstance().errorLog(TAG, "An exception occurred while disconnecting the bluetooth gatt", e);
            }

            try {
                gatt.close();
            } catch (Exception e) {
                RuntimeController.getInstance().errorLog(TAG, "An exception occurred while closing the bluetooth gatt", e);
            }
        }
    }

    /**
     * Takes either an adapter state or a profile connection state in one switch. The two constant
     * sets must hold distinct values for the switch to compile, so a value maps to at most one
     * name. An unknown value such as 99 comes back as "99".
     */
    public static String bluetoothAdapterToString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return Integer.toString(state);
        }
    }

    /**
     * Knows only the four profile states, so an adapter state passed here is returned as its
     * decimal number.
     */
    public static String bluetoothProfileStateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return Integer.toString(state);
        }
    }

    /**
     * Only success and status 133 get names; any other status, for example 8, is returned as its
     * decimal string "8".
     */
    public static String bluetoothConnectionStatusToString(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "OK";
            case 133: // generic error status reported by the bluetooth stack
                return "UNDEFINED_ERROR";
            default:
                return Integer.toString(status);
        }
    }

    /**
     * Only logs on a mismatch. It neither throws nor switches threads, so the caller carries on
     * running on whatever thread it is on.
     */
    public static void VerifyMainThread() {
        if (Thread.currentThread().getId() != 1) {
            RuntimeController.getInstance().warningLog(TAG, "bluetooth logic was executed outside of the main thread");
        }
    }


}
