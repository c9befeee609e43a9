package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import et.cqnl.util.ISuccessCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class GattRequestQueueTest {

    private final List<String> outcomes = new ArrayList<>();
    private final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

    @Test
    public void oneRequestAtATimeInOrderAndAFailedOneLetsTheNextRun() {
        GattRequestQueue queue = new GattRequestQueue();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:01:00:00:00:02"));
        BluetoothGattCallback callback = queue.newGattCallbackOnUiThread(new BluetoothGattCallback() {
        });
        shadowOf(gatt).setGattCallback(callback);
        BluetoothGattCharacteristic read = characteristic(BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{1});
        BluetoothGattCharacteristic refused = characteristic(BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{1});
        BluetoothGattCharacteristic unanswered = characteristic(BluetoothGattCharacteristic.PROPERTY_READ, null);
        BluetoothGattCharacteristic write = characteristic(BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[]{2});

        queue.add(gatt, GattRequestQueue.RequestType.READ_CHARACTERISTIC, read, record("read"));
        queue.add(gatt, GattRequestQueue.RequestType.READ_CHARACTERISTIC, refused, record("refused"));
        queue.add(gatt, GattRequestQueue.RequestType.READ_CHARACTERISTIC, unanswered, record("unanswered"));
        queue.add(gatt, GattRequestQueue.RequestType.WRITE_CHARACTERISTIC, write, record("write"));
        shadowOf(Looper.getMainLooper()).idle();
        // the write waits for the read that has no answer yet
        assertEquals(Arrays.asList("read ok", "refused failed"), outcomes);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        callback.onCharacteristicRead(gatt, unanswered, BluetoothGatt.GATT_FAILURE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("read ok", "refused failed", "unanswered failed", "write ok"), outcomes);
        assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());

        // after destroy nothing more runs, and late events are dropped
        queue.add(gatt, GattRequestQueue.RequestType.READ_CHARACTERISTIC, unanswered, record("unanswered again"));
        queue.destroy();
        queue.add(gatt, GattRequestQueue.RequestType.READ_CHARACTERISTIC, read, record("read again"));
        callback.onCharacteristicRead(gatt, unanswered, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, outcomes.size());
    }

    private BluetoothGattCharacteristic characteristic(int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic> record(final String name) {
        return new ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic>() {
            @Override
            public void success(BluetoothGattCharacteristic characteristic) {
                outcomes.add(name + " ok");
            }

            @Override
            public void failed(BluetoothGattCharacteristic characteristic) {
                outcomes.add(name + " failed");
            }
        };
    }
}
