package et.cqnl.mobile.bluetooth.CQ1;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.provider.Settings;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.CharacteristicsReadRequest;
import et.cqnl.mobile.bluetooth.IPeripheralListener;
import et.cqnl.mobile.bluetooth.Peripheral;
import et.cqnl.mobile.bluetooth.PeripheralConnectionConfiguration;
import et.cqnl.mobile.bluetooth.PeripheralTools;
import et.cqnl.util.ISuccessCallback;
import et.cqnl.util.StringTools;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A CQ-1 button on top of Peripheral: pairing, configuration, device information, battery, button
 * events and the LED. The constants below are the GATT layout a CQ-1, or a stand-in for one, must
 * answer to. Every operation goes through the Peripheral's request queue, one after another, and
 * its results reach the ICQ1PeripheralListener that was set, if any.
 */
@TargetApi(18)
public class CQ1Peripheral extends Peripheral {

    // region GATT layout
    /**
     * Device Information service (Bluetooth SIG 0x180A). Its characteristics below are READ and hold
     * UTF-8 strings; surrounding spaces and NUL padding are trimmed.
     */
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Manufacturer Name String (0x2A29).
     */
    public static final UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    /**
     * Model Number String (0x2A24).
     */
    public static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    /**
     * Serial Number String (0x2A25), reported as the PNSN number.
     */
    public static final UUID SERIAL_NUMBER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    /**
     * Firmware Revision String (0x2A26).
     */
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * Software Revision String (0x2A28).
     */
    public static final UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * Battery service (Bluetooth SIG 0x180F).
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Battery Level (0x2A19), READ and NOTIFY: 1 byte, the charge in percent (0-100).
     */
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Client Characteristic Configuration descriptor (0x2902). Every NOTIFY characteristic carries
     * it; the phone writes ENABLE_NOTIFICATION_VALUE {0x01, 0x00} to it.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The CQ-1's own service, holding the characteristics below.
     */
    public static final UUID CQ1_SERVICE_UUID = UUID.fromString("48720001-16f3-4243-a419-2a7231c47cfc");
    /**
     * Button event, NOTIFY: 1 byte, BUTTON_CODE_ALARM or BUTTON_CODE_RESET, sent on each press.
     */
    public static final UUID BUTTON_EVENT_UUID = UUID.fromString("48720002-16f3-4243-a419-2a7231c47cfc");
    /**
     * Button cache, READ: BUTTON_CACHE_LENGTH bytes, the last presses with the oldest in byte 0 and
     * the newest in byte 15, unused slots 0x00 at the front. A slot holds a button code; the device
     * sets BUTTON_CACHE_DELIVERED_FLAG on presses it has notified and on every slot once the cache
     * has been read. On connect the phone reports each slot that is not 0 and lacks the flag, in
     * order.
     */
    public static final UUID BUTTON_CACHE_UUID = UUID.fromString("48720003-16f3-4243-a419-2a7231c47cfc");
    /**
     * LED effect, WRITE: 1 byte, the effect code to show now (the int effect cast to a byte). Same
     * code space as the CQ-1 configuration bytes.
     */
    public static final UUID LED_EFFECT_UUID = UUID.fromString("48720004-16f3-4243-a419-2a7231c47cfc");
    /**
     * CQ-1 configuration, WRITE: CQ1_CONFIGURATION_LENGTH bytes, {LED effect on an alarm press, LED
     * effect on a reset press}, as CQ1Configuration.getCharacteristicValue gives them.
     */
    public static final UUID CQ1_CONFIGURATION_UUID = UUID.fromString("48720005-16f3-4243-a419-2a7231c47cfc");
    /**
     * Connection parameters, WRITE: CONNECTION_PARAMETERS_LENGTH bytes from
     * PeripheralConnectionConfiguration.value(), little endian: bytes 0-1 minimum interval and 2-3
     * maximum interval in 1.25 ms units, 4-5 supervision timeout in 10 ms units, 6-15 zero.
     */
    public static final UUID CONNECTION_PARAMETERS_UUID = UUID.fromString("48720006-16f3-4243-a419-2a7231c47cfc");
    /**
     * Reset counter, READ: the count as ASCII decimal digits, for example "12"; unreadable text counts
     * as 0.
     */
    public static final UUID RESET_COUNTER_UUID = UUID.fromString("48720007-16f3-4243-a419-2a7231c47cfc");
    /**
     * Pairing key, READ and WRITE: PAIRING_KEY_LENGTH bytes naming the phone the device is paired
     * to, all 0x00 while unpaired. The phone's key is its ANDROID_ID, left padded with '0' to 16
     * characters (the last 16 if longer), one ASCII byte per character. Pairing writes the key and
     * reads it back; a device that refuses pairing answers the write with an error status.
     */
    public static final UUID PAIRING_UUID = UUID.fromString("48720008-16f3-4243-a419-2a7231c47cfc");

    /**
     * Button code of an alarm press, in the button event and the button cache.
     */
    public static final byte BUTTON_CODE_ALARM = 0x01;
    /**
     * Button code of a reset press, in the button event and the button cache.
     */
    public static final byte BUTTON_CODE_RESET = 0x02;
    /**
     * Bit set on a button cache slot whose press was already delivered.
     */
    public static final int BUTTON_CACHE_DELIVERED_FLAG = 0x80;
    /**
     * Length of the button cache value.
     */
    public static final int BUTTON_CACHE_LENGTH = 16;
    /**
     * Length of the CQ-1 configuration value.
     */
    public static final int CQ1_CONFIGURATION_LENGTH = 2;
    /**
     * Length of the connection parameters value.
     */
    public static final int CONNECTION_PARAMETERS_LENGTH = 16;
    /**
     * Length of the pairing key value.
     */
    public static final int PAIRING_KEY_LENGTH = 16;
    /**
     * Slow connection: minimum interval 1.0 s, written as 800 (0x20, 0x03).
     */
    public static final float SLOW_CONNECTION_MINIMUM_INTERVAL_IN_SECONDS = 1.0f;
    /**
     * Slow connection: maximum interval 2.0 s, written as 1600 (0x40, 0x06).
     */
    public static final float SLOW_CONNECTION_MAXIMUM_INTERVAL_IN_SECONDS = 2.0f;
    /**
     * Slow connection: supervision timeout 6.0 s, written as 600 (0x58, 0x02).
     */
    public static final float SLOW_CONNECTION_SUPERVISION_TIMEOUT_IN_SECONDS = 6.0f;
    // endregion

    private final String TAG = "CQ1Peripheral";
    private final Date creationTimestamp = new Date();
    private final Context context;
    private final CQ1Configuration cq1Configuration;
    private volatile CQ1Mode mode;
    /**
     * The listener set last, when it also takes CQ-1 events; null otherwise.
     */
    private volatile ICQ1PeripheralListener cq1Listener;
    private int scanCount = 1;

    public CQ1Peripheral(Context context, BluetoothDevice bluetoothDevice, int rssi, CQ1Mode mode, CQ1Configuration cq1Configuration, ICQ1PeripheralListener listener) {
        super(context, bluetoothDevice, rssi, listener);
        this.context = context;
        this.mode = mode;
        this.cq1Configuration = cq1Configuration;
        this.cq1Listener = listener;
        setGattCallback(cq1GattCallback);
    }

    public CQ1Mode getMode() {
        return mode;
    }

    public Date getCreationTimestamp() {
        return creationTimestamp;
    }

    public synchronized void incrementScanCount() {
        scanCount++;
        RuntimeController.getInstance().debugLog(TAG, String.format("CQ-1 %s seen %s times", getAddress(), scanCount));
    }

    /**
     * Public so the engine can take over the listener. Button, battery and device information events
     * go only to an ICQ1PeripheralListener.
     */
    @Override
    public void setListener(IPeripheralListener value) {
        super.setListener(value);
        cq1Listener = value instanceof ICQ1PeripheralListener ? (ICQ1PeripheralListener) value : null;
    }

    /**
     * Writes this phone's pairing key and reads it back. Equal means paired: the mode becomes Paired
     * before succes. A refused or lost write or read fails with false; a device that answers with
     * another key fails with true.
     */
    public void tryPair(final ICQ1ActionCallback callback) {
        final byte[] pairingKey = getPairingKey();
        writeCharacteristicValue(new UUID[]{CQ1_SERVICE_UUID}, PAIRING_UUID, pairingKey, new ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic>() {
            @Override
            public void success(BluetoothGattCharacteristic characteristic) {
                comparePairingKey(pairingKey, callback);
            }

            @Override
            public void failed(BluetoothGattCharacteristic characteristic) {
                RuntimeController.getInstance().warningLog(TAG, String.format("Writing the pairing key to %s failed", getAddress()));
                callback.failed(CQ1Peripheral.this, false);
            }
        });
    }

    /**
     * Reads the pairing key. This phone's key means paired: the mode becomes Paired before succes.
     * Any other key, including the all-zero one of an unpaired device, fails with true: the device
     * answered but is not paired to this phone. A failed read fails with false.
     */
    public void verifyPairing(final ICQ1ActionCallback callback) {
        comparePairingKey(getPairingKey(), callback);
    }

    /**
     * Writes the CQ-1 configuration (the LED effects for alarm and reset presses).
     */
    public void updateCQ1Config() {
        writeCharacteristicValue(new UUID[]{CQ1_SERVICE_UUID}, CQ1_CONFIGURATION_UUID, cq1Configuration.getCharacteristicValue(), newLoggingWriteCallback("CQ-1 configuration"));
    }

    /**
     * Reads the Device Information strings and the reset counter, one after another. Only a complete
     * set reaches commonDataReceived, so a failed read never reports an empty PNSN number.
     */
    public void getCommonData() {
        readCharacteristics(new CharacteristicsReadRequest[]{
                new CharacteristicsReadRequest(DEVICE_INFORMATION_SERVICE_UUID, MANUFACTURER_NAME_UUID),
                new CharacteristicsReadRequest(DEVICE_INFORMATION_SERVICE_UUID, MODEL_NUMBER_UUID),
                new CharacteristicsReadRequest(DEVICE_INFORMATION_SERVICE_UUID, SERIAL_NUMBER_UUID),
                new CharacteristicsReadRequest(DEVICE_INFORMATION_SERVICE_UUID, FIRMWARE_REVISION_UUID),
                new CharacteristicsReadRequest(DEVICE_INFORMATION_SERVICE_UUID, SOFTWARE_REVISION_UUID),
                new CharacteristicsReadRequest(CQ1_SERVICE_UUID, RESET_COUNTER_UUID)
        }, new ISuccessCallback<List<BluetoothGattCharacteristic>, List<BluetoothGattCharacteristic>>() {
            @Override
            public void success(List<BluetoothGattCharacteristic> characteristics) {
                UUID[] required = {MANUFACTURER_NAME_UUID, MODEL_NUMBER_UUID, SERIAL_NUMBER_UUID, FIRMWARE_REVISION_UUID, SOFTWARE_REVISION_UUID, RESET_COUNTER_UUID};
                for (UUID uuid : required) {
                    if (findCharacteristic(characteristics, uuid) == null) {
                        RuntimeController.getInstance().warningLog(TAG, String.format("Common data of %s is incomplete, %s was not read", getAddress(), uuidTranslator.translate(uuid)));
                        return;
                    }
                }

                byte[] resetCounter = findCharacteristic(characteristics, RESET_COUNTER_UUID).getValue();
                CQ1CommonData commonData = new CQ1CommonData(
                        toText(findCharacteristic(characteristics, MANUFACTURER_NAME_UUID).getValue()),
                        toText(findCharacteristic(characteristics, MODEL_NUMBER_UUID).getValue()),
                        toText(findCharacteristic(characteristics, SERIAL_NUMBER_UUID).getValue()),
                        toText(findCharacteristic(characteristics, FIRMWARE_REVISION_UUID).getValue()),
                        toText(findCharacteristic(characteristics, SOFTWARE_REVISION_UUID).getValue()),
                        resetCounter != null ? PeripheralTools.byteToInt(resetCounter) : 0);

                ICQ1PeripheralListener listener = cq1Listener;
                if (listener != null)
                    listener.commonDataReceived(commonData);
            }

            @Override
            public void failed(List<BluetoothGattCharacteristic> characteristics) {
                RuntimeController.getInstance().warningLog(TAG, String.format("Reading the common data of %s failed", getAddress()));
            }
        });
    }

    public void requestBatteryValue() {
        readCharacteristic(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID, new ISuccessCallback<List<BluetoothGattCharacteristic>, List<BluetoothGattCharacteristic>>() {
            @Override
            public void success(List<BluetoothGattCharacteristic> characteristics) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(characteristics, BATTERY_LEVEL_UUID);
                reportBatteryValue(characteristic != null ? characteristic.getValue() : null);
            }

            @Override
            public void failed(List<BluetoothGattCharacteristic> characteristics) {
                RuntimeController.getInstance().warningLog(TAG, String.format("Reading the battery value of %s failed", getAddress()));
            }
        });
    }

    /**
     * Enables button event and battery level notifications. Errors are logged, not thrown, so the
     * caller's state machine goes on.
     */
    public void registerNotifications() {
        enableNotifications(CQ1_SERVICE_UUID, BUTTON_EVENT_UUID);
        enableNotifications(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID);
    }

    /**
     * Reads the button cache and reports each press not yet delivered, oldest first.
     */
    public void readButtonsCache() {
        readCharacteristic(CQ1_SERVICE_UUID, BUTTON_CACHE_UUID, new ISuccessCallback<List<BluetoothGattCharacteristic>, List<BluetoothGattCharacteristic>>() {
            @Override
            public void success(List<BluetoothGattCharacteristic> characteristics) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(characteristics, BUTTON_CACHE_UUID);
                byte[] cache = characteristic != null ? characteristic.getValue() : null;
                if (cache == null || cache.length < BUTTON_CACHE_LENGTH) {
                    RuntimeController.getInstance().warningLog(TAG, String.format("Button cache of %s is shorter than %s bytes", getAddress(), BUTTON_CACHE_LENGTH));
                    return;
                }

                for (int entry : PeripheralTools.getButtonPressesList(cache)) {
                    if (entry != 0 && (entry & BUTTON_CACHE_DELIVERED_FLAG) == 0)
                        reportButtonCode(entry);
                }
            }

            @Override
            public void failed(List<BluetoothGattCharacteristic> characteristics) {
                RuntimeController.getInstance().warningLog(TAG, String.format("Reading the button cache of %s failed", getAddress()));
            }
        });
    }

    /**
     * Writes the slow connection parameters. Safe from any thread; when not connected the write only
     * fails and is logged.
     */
    public void setSlowCommunicationSpeed() {
        PeripheralConnectionConfiguration connectionConfiguration = new PeripheralConnectionConfiguration();
        connectionConfiguration.gapm_con_intv_min = SLOW_CONNECTION_MINIMUM_INTERVAL_IN_SECONDS;
        connectionConfiguration.gapm_con_intv_max = SLOW_CONNECTION_MAXIMUM_INTERVAL_IN_SECONDS;
        connectionConfiguration.gapm_superv_to = SLOW_CONNECTION_SUPERVISION_TIMEOUT_IN_SECONDS;

        writeCharacteristicValue(new UUID[]{CQ1_SERVICE_UUID}, CONNECTION_PARAMETERS_UUID, connectionConfiguration.value(), newLoggingWriteCallback("connection parameters"));
    }

    /**
     * Shows an LED effect. Only the low 8 bits of effect are sent.
     */
    public void displayLedEffect(int effect) {
        writeCharacteristicValue(new UUID[]{CQ1_SERVICE_UUID}, LED_EFFECT_UUID, new byte[]{(byte) effect}, newLoggingWriteCallback(String.format("LED effect %s", effect)));
    }

    private void comparePairingKey(final byte[] pairingKey, final ICQ1ActionCallback callback) {
        readCharacteristic(CQ1_SERVICE_UUID, PAIRING_UUID, new ISuccessCallback<List<BluetoothGattCharacteristic>, List<BluetoothGattCharacteristic>>() {
            @Override
            public void success(List<BluetoothGattCharacteristic> characteristics) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(characteristics, PAIRING_UUID);
                if (characteristic != null && Arrays.equals(pairingKey, characteristic.getValue())) {
                    mode = CQ1Mode.Paired;
                    callback.succes(CQ1Peripheral.this);
                } else {
                    RuntimeController.getInstance().debugLog(TAG, String.format("CQ-1 %s is not paired to this phone", getAddress()));
                    callback.failed(CQ1Peripheral.this, true);
                }
            }

            @Override
            public void failed(List<BluetoothGattCharacteristic> characteristics) {
                RuntimeController.getInstance().warningLog(TAG, String.format("Reading the pairing key of %s failed", getAddress()));
                callback.failed(CQ1Peripheral.this, false);
            }
        });
    }

    /**
     * See PAIRING_UUID for the layout.
     */
    private byte[] getPairingKey() {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ex) {
            RuntimeController.getInstance().errorLog(TAG, "Reading the ANDROID_ID failed", ex);
        }

        if (androidId == null)
            androidId = "";
        if (androidId.length() > PAIRING_KEY_LENGTH)
            androidId = androidId.substring(androidId.length() - PAIRING_KEY_LENGTH);

        return PeripheralTools.stringToByte(StringTools.leftPad(androidId, PAIRING_KEY_LENGTH, '0'));
    }

    private void enableNotifications(UUID serviceUUID, UUID characteristicUUID) {
        try {
            setCharacteristicNotification(serviceUUID, characteristicUUID, CLIENT_CHARACTERISTIC_CONFIGURATION_UUID, true);
        } catch (RuntimeException ex) {
            // IllegalStateException when not connected or refused by the gatt; a characteristic
            // without its 0x2902 descriptor ends in a NullPointerException.
            RuntimeController.getInstance().errorLog(TAG, String.format("Enabling notifications of %s failed", uuidTranslator.translate(characteristicUUID)), ex);
        }
    }

    private void reportButtonCode(int code) {
        CQ1ButtonAction action;
        if (code == BUTTON_CODE_ALARM) {
            action = CQ1ButtonAction.ALARM;
        } else if (code == BUTTON_CODE_RESET) {
            action = CQ1ButtonAction.RESET;
        } else {
            RuntimeController.getInstance().warningLog(TAG, String.format("Unknown button code %s from %s", code, getAddress()));
            return;
        }

        RuntimeController.getInstance().debugLog(TAG, String.format("Button %s pressed on %s", action, getAddress()));
        ICQ1PeripheralListener listener = cq1Listener;
        if (listener != null)
            listener.buttonPressed(action);
    }

    private void reportBatteryValue(byte[] value) {
        if (value == null || value.length < 1) {
            RuntimeController.getInstance().warningLog(TAG, String.format("Empty battery value from %s", getAddress()));
            return;
        }

        ICQ1PeripheralListener listener = cq1Listener;
        if (listener != null)
            listener.batteryValueChanged(value[0]);
    }

    private ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic> newLoggingWriteCallback(final String description) {
        return new ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic>() {
            @Override
            public void success(BluetoothGattCharacteristic characteristic) {
                RuntimeController.getInstance().debugLog(TAG, String.format("Writing %s to %s succeeded", description, getAddress()));
            }

            @Override
            public void failed(BluetoothGattCharacteristic characteristic) {
                RuntimeController.getInstance().warningLog(TAG, String.format("Writing %s to %s failed", description, getAddress()));
            }
        };
    }

    private static BluetoothGattCharacteristic findCharacteristic(List<BluetoothGattCharacteristic> characteristics, UUID uuid) {
        if (characteristics != null) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (characteristic != null && uuid.equals(characteristic.getUuid()))
                    return characteristic;
            }
        }
        return null;
    }

    /**
     * trim() also drops NUL padding, as NUL sorts below the space.
     */
    private static String toText(byte[] value) {
        return value == null ? "" : new String(value, Charset.forName("UTF-8")).trim();
    }

    /**
     * Notifications arrive here on the main looper, through Peripheral's callback.
     */
    private final BluetoothGattCallback cq1GattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (BUTTON_EVENT_UUID.equals(characteristic.getUuid())) {
                if (value != null && value.length > 0) {
                    reportButtonCode(value[0] & 0xFF);
                } else {
                    RuntimeController.getInstance().warningLog(TAG, String.format("Empty button event from %s", getAddress()));
                }
            } else if (BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
                reportBatteryValue(value);
            }
        }
    };
}
