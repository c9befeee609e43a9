/*
 * Stand-in for the CQ-1 Bluetooth button, a device that can't be had here. It plays the button on
 * Robolectric's Bluetooth shadows with the GATT layout that CQ1Peripheral names: it advertises as
 * "CQ-1" to the app's scans, accepts the app's connection with its services discoverable, its
 * reads answered and its notifications allowed, notifies presses and battery values, keeps presses
 * made while the link is down in its button cache, and prints what the app writes to it. The
 * console's bluetooth and cq1 commands drive it.
 */
package button;

import static et.cqnl.mobile.bluetooth.CQ1.CQ1Peripheral.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Cq1Button {

    public static final String ADDRESS = "C0:01:00:00:00:01";

    private final Consumer<String> print;
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    /**
     * The signal strength (-55) and timestamp (0) are fixed here, while on a phone they change
     * with each advertisement received.
     */
    private final ScanResult advertisement = new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{5, 0x09, 'C', 'Q', '-', '1'}), -55, 0);
    private final Map<BluetoothGattCharacteristic, String> names = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic battery, buttonEvent, buttonCache, pairing;
    private final Set<ScanCallback> served = new HashSet<>();

    private boolean advertising;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private byte batteryLevel = 90;
    private byte[] cache = new byte[BUTTON_CACHE_LENGTH];
    private byte[] pairedTo = new byte[PAIRING_KEY_LENGTH];

    public Cq1Button(Consumer<String> print) {
        this.print = print;
        shadowOf(device).setName("CQ-1");
        shadowOf(device).setGattConnectionInterceptor(this::connect);

        BluetoothGattService information = service(DEVICE_INFORMATION_SERVICE_UUID);
        read(information, MANUFACTURER_NAME_UUID, "Stand-in");
        read(information, MODEL_NUMBER_UUID, "CQ-1");
        read(information, SERIAL_NUMBER_UUID, "PN1001-SN000042  ");
        read(information, FIRMWARE_REVISION_UUID, "2.1.0");
        read(information, SOFTWARE_REVISION_UUID, "2.1");
        battery = characteristic(service(BATTERY_SERVICE_UUID), BATTERY_LEVEL_UUID, "battery", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService own = service(CQ1_SERVICE_UUID);
        buttonEvent = characteristic(own, BUTTON_EVENT_UUID, "button event", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        buttonCache = characteristic(own, BUTTON_CACHE_UUID, "button cache", BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(own, LED_EFFECT_UUID, "LED effect", BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(own, CQ1_CONFIGURATION_UUID, "configuration", BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(own, CONNECTION_PARAMETERS_UUID, "connection parameters", BluetoothGattCharacteristic.PROPERTY_WRITE);
        read(own, RESET_COUNTER_UUID, "3");
        pairing = characteristic(own, PAIRING_UUID, "pairing", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    /** cq1 advertise | press alarm|reset | battery <percent> | gone */
    public void command(String what, String argument) {
        switch (what) {
            case "advertise":
                advertising = true;
                print.accept("* cq1 advertising as CQ-1 (" + ADDRESS + ")");
                step();
                break;
            case "press":
                press(argument.equals("alarm") ? BUTTON_CODE_ALARM : BUTTON_CODE_RESET, argument);
                break;
            case "battery":
                batteryLevel = (byte) Integer.parseInt(argument);
                print.accept("* cq1 battery " + batteryLevel + "%" + (notifyApp(battery, new byte[]{batteryLevel}) ? " (notified)" : ""));
                break;
            case "gone":
                advertising = false;
                linkLost();
                print.accept("* cq1 gone");
                break;
            default:
                throw new IllegalArgumentException("cq1 advertise | press alarm|reset | battery <percent> | gone");
        }
    }

    /** The link drops, as when the button goes out of range or Bluetooth goes off. */
    public void linkLost() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
    }

    /** While advertising, each scan of the app that started since and whose filters match gets the advertisement. */
    public void step() {
        BluetoothLeScanner scanner = advertising ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        for (Object scan : shadowOf(scanner).getActiveScans().toArray()) {
            ShadowBluetoothLeScanner.ScanParams params = (ShadowBluetoothLeScanner.ScanParams) scan;
            // Each scan callback gets this advertisement only once, however often step runs,
            // unlike Android, where a scan set to CALLBACK_TYPE_ALL_MATCHES reports the device
            // again for each advertisement it hears while the scan runs.
            if (params.scanFilters().stream().anyMatch(filter -> filter.matches(advertisement)) && served.add(params.scanCallback())) {
                params.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
    }

    private void press(byte code, String name) {
        boolean notified = notifyApp(buttonEvent, new byte[]{code});
        cache = Arrays.copyOfRange(cache, 1, BUTTON_CACHE_LENGTH + 1);
        cache[BUTTON_CACHE_LENGTH - 1] = (byte) (notified ? code | BUTTON_CACHE_DELIVERED_FLAG : code);
        buttonCache.setValue(cache.clone());
        print.accept("* cq1 press " + name + (notified ? " (notified)" : " (kept in the button cache)"));
    }

    private boolean notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        if (gatt == null || !Arrays.equals(characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        app.onCharacteristicChanged(gatt, characteristic);
        return true;
    }

    /** The app's connectGatt: a button that is not around fails the attempt as Android does (status 133). */
    private void connect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        if (!advertising) {
            // The failure is reported at once, within the connectGatt call, unlike Android, which
            // reports status 133 only after its connection attempt has timed out.
            app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        services.forEach(shadow::addDiscoverableService);
        shadow.allowCharacteristicNotification(buttonEvent);
        shadow.allowCharacteristicNotification(battery);
        buttonEvent.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        battery.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        battery.setValue(new byte[]{batteryLevel});
        buttonCache.setValue(cache.clone());
        pairing.setValue(pairedTo.clone());
        shadow.setGattCallback(new Link(app));
        gatt = newGatt;
        print.accept("* cq1 connected");
        shadow.notifyConnection(ADDRESS);
    }

    /** Sits between the shadow gatt and the app's callback: sees the link drop, the cache read and the writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED && changed == gatt) {
                gatt = null;
                print.accept("* cq1 disconnected");
            }
            app.onConnectionStateChange(changed, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discovered, int status) {
            app.onServicesDiscovered(discovered, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt read, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(read, characteristic, value, status);
            if (characteristic == buttonCache) {
                // Once read, every press in the cache counts as delivered.
                for (int i = 0; i < cache.length; i++) {
                    cache[i] = (byte) (cache[i] == 0 ? 0 : cache[i] | BUTTON_CACHE_DELIVERED_FLAG);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            StringBuilder hex = new StringBuilder();
            for (byte b : value) {
                hex.append(String.format(" %02x", b));
            }
            if (characteristic == pairing) {
                pairedTo = value.clone();
                hex.append(" (\"").append(new String(value, StandardCharsets.US_ASCII)).append("\")");
            }
            print.accept("* cq1 written " + names.get(characteristic) + ":" + hex);
            app.onCharacteristicWrite(written, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt written, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(written, descriptor, status);
        }
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void read(BluetoothGattService service, UUID uuid, String value) {
        characteristic(service, uuid, uuid.toString(), BluetoothGattCharacteristic.PROPERTY_READ).setValue(value.getBytes(StandardCharsets.US_ASCII));
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, String name, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        names.put(characteristic, name);
        return characteristic;
    }
}
