/*
 * Checks that GattRequestQueue hands one request at a time to a Robolectric gatt, reports each
 * request through its ISuccessCallback, lets a refused or failed request give way to the next, and
 * drops everything on destroy. The gatt is connected with the queue's wrapped callback, so the
 * gatt's answers reach the queue through that callback. The asserts show that queued requests move
 * on only after the main looper is idled. Outcomes are recorded as text in the shared list, so
 * their order is part of what each test checks.
 */
package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import et.cqnl.util.ISuccessCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GattRequestQueueTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so each test starts with this list
     * empty.
     */
    private final List<String> outcomes = new ArrayList<>();

    /**
     * Builds a writable characteristic on the given service that holds the single byte value. The
     * bytes the shadow gatt last wrote then tell which request went out: for example, value 2 is
     * expected back as {2}.
     */
    private BluetoothGattCharacteristic writable(BluetoothGattService service, int value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        characteristic.setValue(new byte[]{(byte) value});
        return characteristic;
    }

    /**
     * Appends "<name> written" on success and "<name> failed" on failure, so one list shows both
     * which requests ended and in what order.
     */
    private ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic> record(final String name) {
        return new ISuccessCallback<BluetoothGattCharacteristic, BluetoothGattCharacteristic>() {
            public void success(BluetoothGattCharacteristic data) {
                outcomes.add(name + " written");
            }

            public void failed(BluetoothGattCharacteristic data) {
                outcomes.add(name + " failed");
            }
        };
    }

    @Test
    public void runsOneRequestAtATimeAndFailsARefusedOne() {
        GattRequestQueue queue = new GattRequestQueue();
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")
                .connectGatt(RuntimeEnvironment.getApplication(), false, queue.newGattCallbackOnUiThread(new BluetoothGattCallback() { }));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Both writes are added before anything is answered, so only the first is expected on the
        // gatt at this point.
        queue.add(gatt, GattRequestQueue.RequestType.WRITE_CHARACTERISTIC, writable(service, 1), record("first"));
        queue.add(gatt, GattRequestQueue.RequestType.WRITE_CHARACTERISTIC, writable(service, 2), record("second"));
        // The second waits until the gatt has answered the first.
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        // Idling delivers the answer to the first write, after which the queue sends the second.
        // The expected "refused failed" below shows that nothing is still waiting by the next add.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());

        // The failure result is set only around the third add, so that write must be sent and
        // refused at once. The fourth write is added after success is set again and is expected to
        // run rather than stay stuck behind the refused one.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        queue.add(gatt, GattRequestQueue.RequestType.WRITE_CHARACTERISTIC, writable(service, 3), record("refused"));
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        queue.add(gatt, GattRequestQueue.RequestType.WRITE_CHARACTERISTIC, writable(service, 4), record("next"));
        // Delivers whatever is still posted before the outcomes are compared.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("first written", "second written", "refused failed", "next written"), outcomes);
    }

    @Test
    public void aFailedAnswerLetsTheNextRunAndDestroyDropsTheRest() {
        GattRequestQueue queue = new GattRequestQueue();
        // The wrapped callback is kept so the test can answer the read itself, as the gatt would.
        BluetoothGattCallback callback = queue.newGattCallbackOnUiThread(new BluetoothGattCallback() { });
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF").connectGatt(RuntimeEnvironment.getApplication(), false, callback);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // a read the gatt takes but does not answer yet
        BluetoothGattCharacteristic unanswered = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(unanswered);

        // The read is sent but never answered, so the write queued behind it must not run: after
        // idling, nothing has ended.
        queue.add(gatt, GattRequestQueue.RequestType.READ_CHARACTERISTIC, unanswered, record("read"));
        queue.add(gatt, GattRequestQueue.RequestType.WRITE_CHARACTERISTIC, writable(service, 1), record("next"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), outcomes);
        // A failed answer is expected to end the read as failed and to let the queued write go out
        // and succeed, in that order.
        callback.onCharacteristicRead(gatt, unanswered, BluetoothGatt.GATT_FAILURE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("read failed", "next written"), outcomes);

        // The queue is idle, so this read is sent at once and is still waiting when destroy is
        // called.
        queue.add(gatt, GattRequestQueue.RequestType.READ_CHARACTERISTIC, unanswered, record("dropped"));
        queue.destroy();
        // A request added after destroy and a late success for the dropped read are both expected
        // to leave the outcomes unchanged: neither callback runs.
        queue.add(gatt, GattRequestQueue.RequestType.WRITE_CHARACTERISTIC, writable(service, 2), record("after"));
        callback.onCharacteristicRead(gatt, unanswered, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("read failed", "next written"), outcomes);
    }
}
