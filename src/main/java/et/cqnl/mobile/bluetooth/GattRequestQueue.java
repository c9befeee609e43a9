package et.cqnl.mobile.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.util.ISuccessCallback;

import java.util.LinkedList;

/**
 * Runs GATT reads and writes one at a time, because a gatt accepts only one operation in flight.
 * A request whose gatt call returns false fails at once and the next one starts. The outcome of
 * the running request comes from the callback made by newGattCallbackOnUiThread, which forwards
 * every GATT event to the wrapped callback on the main looper. After destroy() the pending
 * requests are dropped without a callback and that wrapper ignores later events.
 */
public class GattRequestQueue {

    public enum RequestType {
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    private final String TAG = "GattRequestQueue";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<Request> pendingRequests = new LinkedList<Request>();
    private Request currentRequest = null;
    private boolean destroyed = false;

    /**
     * target is the characteristic to read or write, or the descriptor to write; a value to write
     * is already set on it. callback may be null; for a descriptor it gets the descriptor's
     * characteristic.
     */
    public void add(BluetoothGatt gatt, RequestType requestType, Object target, ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic> callback) {
        synchronized (this) {
            if (destroyed)
                return;
            pendingRequests.add(new Request(gatt, requestType, target, callback));
        }
        executeNext();
    }

    public synchronized void destroy() {
        destroyed = true;
        pendingRequests.clear();
        currentRequest = null;
    }

    /**
     * The callback to hand to connectGatt. A read or changed value is copied when the event
     * arrives and set again just before inner sees it, so a later event cannot overwrite it while
     * it waits on the main looper.
     */
    public BluetoothGattCallback newGattCallbackOnUiThread(final BluetoothGattCallback inner) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                post(new Runnable() {
                    public void run() {
                        inner.onConnectionStateChange(gatt, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                post(new Runnable() {
                    public void run() {
                        inner.onServicesDiscovered(gatt, status);
                    }
                });
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                final byte[] value = characteristic.getValue();
                post(new Runnable() {
                    public void run() {
                        characteristic.setValue(value);
                        inner.onCharacteristicRead(gatt, characteristic, status);
                        complete(RequestType.READ_CHARACTERISTIC, characteristic, status);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                post(new Runnable() {
                    public void run() {
                        inner.onCharacteristicWrite(gatt, characteristic, status);
                        complete(RequestType.WRITE_CHARACTERISTIC, characteristic, status);
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                final byte[] value = characteristic.getValue();
                post(new Runnable() {
                    public void run() {
                        characteristic.setValue(value);
                        inner.onCharacteristicChanged(gatt, characteristic);
                    }
                });
            }

            @Override
            public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                post(new Runnable() {
                    public void run() {
                        inner.onDescriptorRead(gatt, descriptor, status);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                post(new Runnable() {
                    public void run() {
                        inner.onDescriptorWrite(gatt, descriptor, status);
                        complete(RequestType.WRITE_DESCRIPTOR, descriptor, status);
                    }
                });
            }

            @Override
            public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
                post(new Runnable() {
                    public void run() {
                        inner.onReliableWriteCompleted(gatt, status);
                    }
                });
            }

            @Override
            public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
                post(new Runnable() {
                    public void run() {
                        inner.onReadRemoteRssi(gatt, rssi, status);
                    }
                });
            }

            @Override
            public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
                post(new Runnable() {
                    public void run() {
                        inner.onMtuChanged(gatt, mtu, status);
                    }
                });
            }
        };
    }

    private void post(final Runnable event) {
        mainHandler.post(new Runnable() {
            public void run() {
                synchronized (GattRequestQueue.this) {
                    if (destroyed)
                        return;
                }
                event.run();
            }
        });
    }

    /**
     * Events that do not belong to the running request are only forwarded.
     */
    private void complete(RequestType requestType, Object target, int status) {
        Request request;
        synchronized (this) {
            if (currentRequest == null || currentRequest.requestType != requestType || currentRequest.target != target)
                return;
            request = currentRequest;
            currentRequest = null;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            request.succeed();
        } else {
            RuntimeController.getInstance().warningLog(TAG, String.format("Request %s failed with status %s", requestType, status));
            request.fail();
        }
        executeNext();
    }

    /**
     * Starts the head request if none is running. The gatt calls and the callbacks run outside
     * this object's monitor, so a callback may add requests.
     */
    private void executeNext() {
        while (true) {
            Request request;
            synchronized (this) {
                if (destroyed || currentRequest != null || pendingRequests.isEmpty())
                    return;
                request = pendingRequests.removeFirst();
                currentRequest = request;
            }

            if (request.start())
                return;

            RuntimeController.getInstance().warningLog(TAG, String.format("Request %s was refused by the gatt", request.requestType));
            synchronized (this) {
                if (currentRequest == request)
                    currentRequest = null;
            }
            request.fail();
        }
    }

    private static class Request {
        final BluetoothGatt gatt;
        final RequestType requestType;
        final Object target;
        final ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic> callback;

        Request(BluetoothGatt gatt, RequestType requestType, Object target, ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic> callback) {
            this.gatt = gatt;
            this.requestType = requestType;
            this.target = target;
            this.callback = callback;
        }

        boolean start() {
            switch (requestType) {
                case READ_CHARACTERISTIC:
                    return gatt.readCharacteristic((BluetoothGattCharacteristic) target);
                case WRITE_CHARACTERISTIC:
                    return gatt.writeCharacteristic((BluetoothGattCharacteristic) target);
                default:
                    return gatt.writeDescriptor((BluetoothGattDescriptor) target);
            }
        }

        void succeed() {
            if (callback != null)
                callback.success(characteristic());
        }

        void fail() {
            if (callback != null)
                callback.failed(characteristic());
        }

        private BluetoothGattCharacteristic characteristic() {
            return target instanceof BluetoothGattDescriptor ? ((BluetoothGattDescriptor) target).getCharacteristic() : (BluetoothGattCharacteristic) target;
        }
    }
}
