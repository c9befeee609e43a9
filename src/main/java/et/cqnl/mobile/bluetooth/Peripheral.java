/*
 * Manages one Bluetooth LE device's GATT connection for a subclass. connect(int) opens a GATT
 * whose callback is wrapped by a fresh GattRequestQueue. The internal gattCallback retries failed
 * attempts up to the given limit, then starts service discovery. Only onServicesDiscovered moves
 * the state to CONNECTED and notifies the listener. Characteristic reads and writes and descriptor
 * writes go through the queue, and callers get the results through ISuccessCallback. Every GATT
 * event is logged and forwarded to the subclass callback from setGattCallback, except connection
 * changes consumed by a retry; most public operations are synchronized on the instance.
 */
package et.cqnl.mobile.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import et.cqnl.cqmobile.util.BluetoothLETools;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.util.ISuccessCallback;
import et.cqnl.util.UUIDTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Abstract: a subclass must provide the callback that gattCallback forwards to through
 * setGattCallback, and may replace the listener through setListener.
 */
@TargetApi(18)
public abstract class Peripheral {

    private final String TAG = "Peripheral";
    private Context context = null;
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt = null;
    private IPeripheralListener listener = null;
    /**
     * Receives each GATT event after this class has handled it, and is called without a null
     * check, so it must be set before the first event arrives.
     */
    private BluetoothGattCallback implementationBluetoothGattCallback = null;
    /**
     * A retry happens only while connectionAttemptCount is below this value. connect(3) gives
     * attempts numbered 1, 2 and 3 and then fails; connect(0) and connect(1) both allow a single
     * attempt.
     */
    private int maximumConnectionRetries = 0;
    /**
     * Reset by connect(int) and incremented by the private connect() for each connectGatt call.
     */
    private int connectionAttemptCount = 0;
    /**
     * The constructor always overwrites this initial -1. It is not updated by onReadRemoteRssi,
     * only by setRssi.
     */
    private int rssi = -1;
    /**
     * A new queue is created for each connectGatt attempt and destroyed by disconnect(), so it is
     * null after a disconnect and before the first attempt.
     */
    private GattRequestQueue gattRequestQueue = null;

    protected UUIDTranslator uuidTranslator = new UUIDTranslator();
    /**
     * Moves to CONNECTING in connect(int), to CONNECTED only in onServicesDiscovered, and back to
     * DISCONNECTED in disconnect().
     */
    protected PeripheralConnectionState connectionState = PeripheralConnectionState.DISCONNECTED;

    public void setRssi(int value) {
        this.rssi = value;
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    protected void setListener(IPeripheralListener value) {
        listener = value;
    }

    /**
     * Sets the target of all event forwarding in gattCallback; call it before connect(int).
     */
    protected void setGattCallback(BluetoothGattCallback gattCallback) {
        implementationBluetoothGattCallback = gattCallback;
    }

    /**
     * Rejects a null context or device, but stores listener as given. Connect failures, connects
     * and disconnects later call the listener directly.
     */
    public Peripheral(Context context, BluetoothDevice bluetoothDevice, int rssi, IPeripheralListener listener) {
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");
        if (bluetoothDevice == null)
            throw new IllegalArgumentException("bluetooth device cannot be null");

        RuntimeController.getInstance().debugLog(TAG, String.format("Peripheral created. Address: %s, Name: %s", bluetoothDevice.getAddress(), bluetoothDevice.getName()));

        // Both are cached here; isEnabled() on the adapter is checked again at each connect
        // attempt.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        this.bluetoothDevice = bluetoothDevice;
        this.context = context;
        this.listener = listener;
        this.rssi = rssi;
    }

    /**
     * Guard used by the read, write, notification and RSSI operations. CONNECTING also throws, so
     * these fail until service discovery has finished.
     */
    protected void requireConnectedState() {
        if (connectionState != PeripheralConnectionState.CONNECTED) {
            throw new IllegalStateException(String.format("An action was executed on a peripheral device which was not connected. Connection state: %s", connectionState));
        }
    }

    /**
     * Resets the attempt counter so each call starts with a full retry budget. CONNECTING is set
     * before connect() so that a failed connection event counts as a retryable attempt rather than
     * a drop.
     */
    public synchronized void connect(int maximumRetries) {
        connectionAttemptCount = 0;
        maximumConnectionRetries = maximumRetries;

        RuntimeController.getInstance().debugLog(TAG, String.format("Connecting bluetooth gatt (%s) (max retries: %s).", bluetoothDevice.getAddress(), maximumConnectionRetries));

        connectionState = PeripheralConnectionState.CONNECTING;
        connect();
    }

    /**
     * Each step is null-checked, so calling this when already disconnected only resets the state
     * to DISCONNECTED.
     */
    public synchronized void disconnect() {
        if (bluetoothGatt != null) {
            RuntimeController.getInstance().debugLog(TAG, String.format("Disconnecting bluetooth gatt (%s).", bluetoothDevice.getAddress()));

            BluetoothLETools.disconnectBluetoothGatt(bluetoothGatt);
            bluetoothGatt = null;
        }

        if (gattRequestQueue != null) {
            gattRequestQueue.destroy();
            gattRequestQueue = null;
        }

        connectionState = PeripheralConnectionState.DISCONNECTED;
    }


    /**
     * Checks for a gatt rather than the state, because it runs from onConnectionStateChange while
     * the state is still CONNECTING.
     */
    public synchronized void discoverServices() {
        if (bluetoothGatt == null) {
            throw new IllegalStateException("Discovering services while not connected");
        }

        bluetoothGatt.discoverServices();
    }

    /**
     * The result arrives in onReadRemoteRssi and is forwarded to the subclass. This call bypasses
     * the request queue.
     */
    public synchronized void readRemoteRssi() {
        requireConnectedState();
        bluetoothGatt.readRemoteRssi();
    }

    /**
     * Single-service convenience overload.
     */
    public synchronized void setCharacteristicNotification(UUID serviceUUID, UUID characteristicsUUID, UUID descriptorUUID, boolean value) {
        setCharacteristicNotification(new UUID[]{serviceUUID}, characteristicsUUID, descriptorUUID, value);
    }

    /**
     * Enables or disables notifications/indications for a given characteristics.
     *
     * @param serviceUUIDs        UUIDs of the services, the first found of which contains the characteristic.
     * @param characteristicsUUID UUID of the characteristic which should get notifications or not.
     * @param descriptorUUID      UUID of the 'notification descriptor' on the characteristic.
     * @param value               True: enable notifications (indications on a characteristic that only indicates). False: disable them.
     */
    public synchronized void setCharacteristicNotification(UUID[] serviceUUIDs, UUID characteristicsUUID, UUID descriptorUUID, boolean value) {
        RuntimeController.getInstance().debugLog(TAG, String.format("Set Characteristic Notification. Service: %s, Characteristic: %s, Notification: %s, Value: %s", uuidTranslator.translate(serviceUUIDs), uuidTranslator.translate(characteristicsUUID), uuidTranslator.translate(descriptorUUID), value));

        // Unlike the read and write methods, a missing service or characteristic is ignored here
        // beyond the error that getService or getCharacteristic logs.
        requireConnectedState();
        BluetoothGattService service = getService(serviceUUIDs);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(service, characteristicsUUID);
            if (characteristic != null) {
                // A characteristic with no property bits at all can neither notify nor indicate,
                // so it is rejected before the stack is touched.
                if (characteristic.getProperties() == 0)
                    throw new IllegalStateException("Could not register characteristic notification. Service: %s, characteristic: %s");


                // This only enables local delivery of changes; the remote device also needs the
                // descriptor write queued below.
                if (bluetoothGatt.setCharacteristicNotification(characteristic, value)) {
                    BluetoothGattDescriptor gattDescriptor = characteristic.getDescriptor(descriptorUUID);
                    // A characteristic that only indicates is enabled with the indication value.
                    boolean indicateOnly = (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == BluetoothGattCharacteristic.PROPERTY_INDICATE;
                    // Properties with only PROPERTY_INDICATE (0x20) mask to 0x20, which gives the
                    // indication value. NOTIFY plus INDICATE masks to 0x30, which gives the
                    // notification value. Passing false always writes the disable value.
                    gattDescriptor.setValue(!value ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : indicateOnly ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Queued with no callback, so completion is visible only through
                    // onDescriptorWrite in the subclass callback.
                    gattRequestQueue.add(bluetoothGatt, GattRequestQueue.RequestType.WRITE_DESCRIPTOR, gattDescriptor, null);
                }
                else {
                    throw new IllegalStateException("Register characteristic notification failed. Service: %s, characteristic: %s");
                }
            }
        }
    }

    /**
     * Does not throw to the caller. A missing service or characteristic, not being connected, or
     * any other exception all end in callback.failed(null).
     */
    public synchronized void writeCharacteristicValue(UUID[] serviceUUIDs, UUID characteristicsUUID, byte[] data, ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic> callback) {
        try {
            RuntimeController.getInstance().debugLog(TAG, String.format("Write characteristic value. Service: %s, Characteristic: %s, Value: %s", uuidTranslator.translate(serviceUUIDs), uuidTranslator.translate(characteristicsUUID), data));

            requireConnectedState();

            BluetoothGattService service = getService(serviceUUIDs);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = getCharacteristic(service, characteristicsUUID);

                if (characteristic != null) {
                    // The data is stored on the characteristic object now; the queue performs the
                    // actual write when it processes the request.
                    characteristic.setValue(data);
                    gattRequestQueue.add(bluetoothGatt, GattRequestQueue.RequestType.WRITE_CHARACTERISTIC, characteristic, callback);
                }
                else {
                    callback.failed(null);
                }
            }
            else {
                callback.failed(null);
            }
        }
        catch (Exception ex) {
            RuntimeController.getInstance().errorLog(TAG, "An exception occurred while writing characteristic values", ex);
            callback.failed(null);
        }
    }

    /**
     * Wraps one lookup, with service UUID fallbacks, into a single-entry batch for
     * readCharacteristics.
     */
    public synchronized void readCharacteristic(UUID[] serviceUUIDs, UUID characteristicsUUID, final ISuccessCallback<List<BluetoothGattCharacteristic>, List<BluetoothGattCharacteristic>> callback) {
        readCharacteristics(new CharacteristicsReadRequest[] { new CharacteristicsReadRequest(serviceUUIDs, characteristicsUUID) }, callback);
    }

    public synchronized void readCharacteristic(UUID serviceUUID, UUID characteristicsUUID, final ISuccessCallback<List<BluetoothGattCharacteristic>, List<BluetoothGattCharacteristic>> callback) {
        readCharacteristic(new UUID[] { serviceUUID }, characteristicsUUID, callback);
    }

    /**
     * Queues every request in one pass under the instance lock. All reads share one result list,
     * which grows as values arrive. A failed lookup calls callback.failed with the results so far
     * and the loop continues, so failed can be reported more than once and success may still
     * follow.
     */
    public void readCharacteristics(CharacteristicsReadRequest[] readRequests, final ISuccessCallback<List<BluetoothGattCharacteristic>, List<BluetoothGattCharacteristic>> callback) {
        synchronized (this) {
            final ArrayList<BluetoothGattCharacteristic> characteristicResults = new ArrayList<BluetoothGattCharacteristic>();

            try {
                requireConnectedState();

                for (final CharacteristicsReadRequest request : readRequests) {
                    // Compares by reference, so for requests [a, b, c] only c's read reports
                    // success, passing whatever values the list holds at that moment.
                    final boolean callbackOnSuccess = readRequests[readRequests.length - 1] == request;

                    RuntimeController.getInstance().debugLog(TAG, String.format("Read characteristic. Service: %s, Characteristic: %s", uuidTranslator.translate(request.serviceUUIDs), uuidTranslator.translate(request.characteristicsUUID)));

                    BluetoothGattService service = getService(request.serviceUUIDs);
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = getCharacteristic(service, request.characteristicsUUID);

                        if(characteristic != null) {
                            queueReadCharacteristicRequest(characteristicResults, characteristic, callbackOnSuccess, callback);
                        }
                        else {
                            callback.failed(characteristicResults);
                        }
                    }
                    else {
                        callback.failed(characteristicResults);
                    }
                }
            }
            catch (Exception ex) {
                RuntimeController.getInstance().errorLog(TAG, "An exception occurred while reading characteristics", ex);
                callback.failed(characteristicResults);
            }
        }
    }

    /**
     * Adapts one characteristic read to the batch callback: each success appends the value, and
     * any read failure reports the shared list. A null batch callback is tolerated here.
     */
    private void queueReadCharacteristicRequest(final List<BluetoothGattCharacteristic> characteristicResults, BluetoothGattCharacteristic characteristic, final boolean callbackOnSuccess, final ISuccessCallback<List<BluetoothGattCharacteristic>, List<BluetoothGattCharacteristic>> callback) {
        gattRequestQueue.add(bluetoothGatt, GattRequestQueue.RequestType.READ_CHARACTERISTIC, characteristic, new ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic>() {
            @Override
            public void success(BluetoothGattCharacteristic value) {
                characteristicResults.add(value);
                if (callbackOnSuccess && callback != null)
                    callback.success(characteristicResults);
            }

            @Override
            public void failed(BluetoothGattCharacteristic value) {
                if(callback != null)
                    callback.failed(characteristicResults);
            }
        });
    }

    /***
     * Try to verify the bluetooth connection is alive by checking its connection state.
     * Based on the connection state, fire off events to compensate for missed events.
     * @return True if connection is determined to be alive.
     */
    public boolean checkConnectionState() {
        BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

        // Asks the system for the GATT profile state of the device, independent of which events
        // this object has received.
        boolean isConnected = manager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
        if (isConnected) {
            // Only a gatt of this peripheral can have missed its event; without one the link is
            // not this peripheral's.
            if (connectionState != PeripheralConnectionState.CONNECTED && bluetoothGatt != null){
                RuntimeController.getInstance().warningLog(TAG, "checkConnectionState: Connections seems to be working without an onConnectionStateChanged");
                // Replays a successful connect through gattCallback, which starts service
                // discovery exactly as a real event would.
                gattCallback.onConnectionStateChange(bluetoothGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }

            RuntimeController.getInstance().debugLog(TAG, "checkConnectionState: Connection seems to be OK.");
        }
        else {
            // The system reports no link while this object believes it is connected.
            if (connectionState == PeripheralConnectionState.CONNECTED){
                RuntimeController.getInstance().warningLog(TAG, "checkConnectionState: Connection seems to be lost without an onConnectionStateChanged");
                // A status and state of -1 match neither success nor connected. Because the state
                // is CONNECTED rather than CONNECTING, the callback disconnects, tells the
                // listener, and forwards the -1 values to the subclass.
                gattCallback.onConnectionStateChange(bluetoothGatt, -1, -1);
            }
            else {
                RuntimeController.getInstance().debugLog(TAG, "checkConnectionState: Connection seems to be disconnected.");
            }
        }

        return isConnected;
    }

    /**
     * Returns the first UUID in array order that the gatt knows. An empty array, or one with no
     * match, logs and returns null. Services are only present after discovery.
     */
    private BluetoothGattService getService(UUID[] serviceUUIDs) {
        for(UUID uuid : serviceUUIDs) {
            BluetoothGattService service = bluetoothGatt.getService(uuid);
            if(service != null)
                return service;
        }

        RuntimeController.getInstance().errorLog(TAG, String.format("Service '%s' not found", uuidTranslator.translate(serviceUUIDs)));
        return null;
    }

    /**
     * Logs and returns null when the service lacks the characteristic; callers decide how to
     * report it.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, UUID characteristicsUUID) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicsUUID);
        if(characteristic == null)
            RuntimeController.getInstance().errorLog(TAG, String.format("Characteristic '%s' not found in service '%s'", uuidTranslator.translate(characteristicsUUID), uuidTranslator.translate(service.getUuid())));

        return characteristic;
    }

    /**
     * Throws if a gatt still exists, so the retry path must close and clear the old one first.
     * Each attempt gets a new queue, and connectGatt receives the queue's wrapper around
     * gattCallback with autoConnect false. When the adapter is disabled it reports connectFailed
     * once without retrying and leaves the state at CONNECTING.
     */
    private synchronized void connect() {
        RuntimeController.getInstance().debugLog(TAG, String.format("Connecting to %s", bluetoothDevice.getAddress()));

        if (bluetoothGatt != null)
            throw new IllegalStateException("Connecting while a bluetooth gatt already exists. Connection leak?");

        if (bluetoothAdapter.isEnabled()) {
            connectionAttemptCount++;
            gattRequestQueue = new GattRequestQueue();
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattRequestQueue.newGattCallbackOnUiThread(gattCallback));
        } else {
            RuntimeController.getInstance().debugLog(TAG, "Bluetooth is not enabled. reporting failed");
            listener.connectFailed();
        }
    }

    /**
     * The class's own handler for every GATT event: it drives the connect, retry and discovery
     * sequence and relays each event to the subclass callback.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onConnectionStateChange. status: %s, newState: %s while in state: %s", BluetoothLETools.bluetoothConnectionStatusToString(status), BluetoothLETools.bluetoothProfileStateToString(newState), connectionState));
            super.onConnectionStateChange(gatt, status, newState);

            // Set only on the retry path, so the subclass never sees intermediate failed attempts.
            boolean connectionStateHandled = false;

            // Success only starts discovery; the state stays CONNECTING until
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                RuntimeController.getInstance().debugLog(TAG, "Connection succesfully created. Discovering services.");
                discoverServices();
            } else {
                // A failure while connecting counts as a failed attempt. Any other non-success
                // event, including while CONNECTED, is treated as a drop of the link.
                if (connectionState == PeripheralConnectionState.CONNECTING) {
                    if (connectionAttemptCount < maximumConnectionRetries) {
                        RuntimeController.getInstance().debugLog(TAG, "Retrying connecting.");

                        // Closes and clears the old gatt, because connect() throws if one still
                        // exists.
                        BluetoothLETools.disconnectBluetoothGatt(bluetoothGatt);
                        bluetoothGatt = null;

                        try {
                            // Blocks the thread delivering this callback for one second before the
                            // next attempt; an interrupt just shortens the wait.
                            Thread.sleep(1000l);
                        }
                        catch (InterruptedException ex) { }
                        connect();

                        connectionStateHandled = true; // Bluetooth GATT callback sub class is not informed of the connection retries
                    } else {
                        RuntimeController.getInstance().debugLog(TAG, "Connecting failed. Maximum retries reached.");
                        // Disconnecting first means the listener sees DISCONNECTED state, no gatt
                        // and no queue.
                        disconnect();
                        listener.connectFailed();
                    }
                } else {
                    disconnect();
                    listener.disconnected("Autonomous connection state change");
                }
            }

            if (!connectionStateHandled) { // The GATT callback of the implementing subclass will handle this connection state
                implementationBluetoothGattCallback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onServicesDiscovered. status: %s while in state: %s", BluetoothLETools.bluetoothConnectionStatusToString(status), connectionState));
            super.onServicesDiscovered(gatt, status);

            logServicesAndCharacteristics();

            // Set regardless of the discovery status. The listener is notified before the subclass
            // callback receives the event.
            connectionState = PeripheralConnectionState.CONNECTED;
            listener.connected();

            implementationBluetoothGattCallback.onServicesDiscovered(gatt, status);
        }

        // The remaining overrides log the event together with the current state and forward it
        // unchanged to the subclass callback.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onCharacteristicRead. status: %s, characteristic: %s while in state: %s", BluetoothLETools.bluetoothConnectionStatusToString(status), uuidTranslator.translate(characteristic.getUuid()), connectionState));
            super.onCharacteristicRead(gatt, characteristic, status);
            implementationBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onCharacteristicWrite. status: %s, characteristic: %s while in state: %s", BluetoothLETools.bluetoothConnectionStatusToString(status), uuidTranslator.translate(characteristic.getUuid()), connectionState));
            super.onCharacteristicWrite(gatt, characteristic, status);
            implementationBluetoothGattCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onCharacteristicChanged. characteristic: %s while in state: %s", uuidTranslator.translate(characteristic.getUuid()), connectionState));
            super.onCharacteristicChanged(gatt, characteristic);
            implementationBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onDescriptorRead. status: %s, descriptor: %s while in state: %s", BluetoothLETools.bluetoothConnectionStatusToString(status), uuidTranslator.translate(descriptor.getUuid()), connectionState));
            super.onDescriptorRead(gatt, descriptor, status);
            implementationBluetoothGattCallback.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onDescriptorWrite. status: %s, descriptor: %s while in state: %s", BluetoothLETools.bluetoothConnectionStatusToString(status), uuidTranslator.translate(descriptor.getUuid()), connectionState));
            super.onDescriptorWrite(gatt, descriptor, status);
            implementationBluetoothGattCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onReliableWriteCompleted. status: %s while in state: %s", BluetoothLETools.bluetoothConnectionStatusToString(status), connectionState));
            super.onReliableWriteCompleted(gatt, status);
            implementationBluetoothGattCallback.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onReadRemoteRssi. status: %s, rssi: %s while in state: %s", BluetoothLETools.bluetoothConnectionStatusToString(status), rssi, connectionState));
            super.onReadRemoteRssi(gatt, rssi, status);
            implementationBluetoothGattCallback.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            RuntimeController.getInstance().debugLog(TAG, String.format("onMtuChanged. status: %s, rssi: %s while in state: %s", BluetoothLETools.bluetoothConnectionStatusToString(status), mtu, connectionState));
            super.onMtuChanged(gatt, mtu, status);
            implementationBluetoothGattCallback.onMtuChanged(gatt, mtu, status);
        }
    };

    /**
     * Dumps every discovered service and characteristic at info level; it is called right after
     * discovery, so the gatt's lists are populated.
     */
    private void logServicesAndCharacteristics() {
        RuntimeController.getInstance().infoLog(TAG, "Logging services and characteristics");
        if (bluetoothGatt != null) {
            for (BluetoothGattService service : bluetoothGatt.getServices()) {
                RuntimeController.getInstance().infoLog(TAG, String.format("Service %s found", uuidTranslator.translate(service.getUuid())));
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    RuntimeController.getInstance().infoLog(TAG, String.format("Characteristic %s found", uuidTranslator.translate(characteristic.getUuid())));
                }
            }
        } else {
            RuntimeController.getInstance().errorLog(TAG, "no bluetooth GATT found while logging services and characteristics");
        }
    }
}
