/*
 * Stores a Bluetooth address and a pnsn number as strings, plus a flag for notifying on peripheral
 * connection-state changes. The constructor registers the three values. load reads them once, and
 * after that any shared-preference change reloads all of them and signals listeners.
 */
package et.cqnl.mobile.configuration.cq;

import android.content.Context;
import android.content.SharedPreferences;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;

public final class PeripheralConfiguration extends Configuration implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "PeripheralConfiguration";

    private static final String KEY_BLUETOOTH_PNSN_NUMBER = "bluetoothPnsnNumber";
    private static final String KEY_BLUETOOTH_ADDRESS = "bluetoothAddress";
    private static final String KEY_NOTIFY_CONNECTION_STATE_CHANGE = "notifyPeripheralConnectionStateChange";

    /**
     * Set only by load. Until then onSharedPreferenceChanged returns at once, with no reload and
     * no signal.
     */
    private boolean loaded = false;

    public PeripheralConfiguration() {
        super(ConfigurationComponent.PERIPHERAL);

        // Both strings default to empty until a setter stores a value. The notify flag defaults to
        // false.
        this.AddConfigurationValue(new ConfigurationValue<String>(KEY_BLUETOOTH_ADDRESS, String.class, "", false));
        this.AddConfigurationValue(new ConfigurationValue<String>(KEY_BLUETOOTH_PNSN_NUMBER, String.class, "", false));
        this.AddConfigurationValue(new ConfigurationValue<Boolean>(KEY_NOTIFY_CONNECTION_STATE_CHANGE, Boolean.class, false, true));
    }

    /**
     * Writes through setValue with the caller's context. No format check is made on the address or
     * the number.
     */
    public void setBluetoothAddress(Context context, String bluetoothAddress) {
        this.setValue(context, KEY_BLUETOOTH_ADDRESS, bluetoothAddress);
    }

    public void setBluetoothPnsnNumber(Context context, String bluetoothPnsnNumber) {
        this.setValue(context, KEY_BLUETOOTH_PNSN_NUMBER, bluetoothPnsnNumber);
    }

    public String getBluetoothPnsnNumber() {
        return this.getStringValue(KEY_BLUETOOTH_PNSN_NUMBER);
    }

    public String getBluetoothAddress() {
        return this.getStringValue(KEY_BLUETOOTH_ADDRESS);
    }

    public boolean getNotifyConnectionStateChange() {
        return this.getBooleanValue(KEY_NOTIFY_CONNECTION_STATE_CHANGE);
    }
    /**
     * Ignores which key changed and reloads every registered value with the application context,
     * then signals listeners once.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!loaded) {
            return;
        }

        Context ctx = RuntimeController.getInstance().getApplicationContext();

        this.loadPreferences(ctx);

        this.signalSettingValueChanged();
    }

    @Override
    public void load(Context ctx) {
        // Only the first call reads preferences, and repeat calls do nothing.
        if (!loaded) {
            this.loadPreferences(ctx);

            loaded = true;
        }
    }

    /**
     * Calls load on each registered value in the map's iteration order.
     */
    private void loadPreferences(Context ctx) {
        for (String key : this.configurationValues.keySet()) {
            ConfigurationValue item = this.configurationValues.get(key);

            item.load(ctx);
        }
    }


}
