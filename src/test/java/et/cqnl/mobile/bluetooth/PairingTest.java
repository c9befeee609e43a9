/*
 * Drives the button flow end to end. ButtonConsole starts a console with a Cq1Button, page calls
 * go in as "CQPeripheralPlugin" commands, and each step waits until a state has been entered a
 * given number of times. The test pairs, checks what was written to the button and the state the
 * page is shown, then disconnects, unpairs and tries a pairing with the button gone, and compares
 * the full sequence of states. It then drives one CQ1Manager directly, stopping it before and
 * between searches. Last, it checks that a new peripheral sees a link the phone already holds.
 */
package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import button.Cq1Button;

import console.Console;

import et.cqnl.mobile.bluetooth.CQ1.CQ1Configuration;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Mode;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Peripheral;
import et.cqnl.util.ISuccessCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Test
    public void theButtonIsPairedKeptConnectedAndForgotten() throws Exception {
        Console console = ButtonConsole.start();
        ButtonConsole.pair(console);

        // The pairing key is printed both as the bytes written and as ASCII, in the way
        // Cq1Button's Link prints each write.
        assertTrue(Console.printed.contains("* cq1 written pairing: 35 61 31 65 37 63 33 62 39 64 32 66 34 61 36 30 (\"5a1e7c3b9d2f4a60\")"));
        assertTrue(Console.printed.contains("* cq1 written configuration: 01 01"));
        // Cq1Button serves the serial number with two trailing spaces, so the expected PnsnNumber
        // shows that they are trimmed.
        ButtonConsole.until(console, ButtonConsole.shown("\"State\":\"CONNECTED\",\"PnsnNumber\":\"PN1001-SN000042\",\"BluetoothAddress\":\"C0:01:00:00:00:01\",\"Manufacturer\":\"Stand-in\","
                + "\"ModelNumber\":\"CQ-1\",\"Firmware\":\"2.1.0\",\"SoftwareRev\":\"2.1\",\"BatteryValue\":90"));

        // entered("CONNECTED", 2) waits for the second CONNECTED. The expected list shows that a
        // disconnect of a paired button goes through IDLE and SCANNING and then connects again.
        console.execute("CQPeripheralPlugin disconnect []");
        ButtonConsole.until(console, ButtonConsole.entered("CONNECTED", 2));
        // Unpairing is expected to end in the third IDLE, with the button's number and address
        // cleared.
        console.execute("CQPeripheralPlugin unpair []");
        ButtonConsole.until(console, ButtonConsole.entered("IDLE", 3));
        assertTrue(ButtonConsole.lastState().contains("\"State\":\"IDLE\",\"PnsnNumber\":\"\",\"BluetoothAddress\":\"\""));

        // a pairing with no button around, stopped by the page
        console.execute("cq1 gone");
        console.execute("CQPeripheralPlugin pair []");
        ButtonConsole.until(console, ButtonConsole.entered("PAIRING_RUNNING", 2));
        // Stopping a running pairing is expected to pass through PAIRING_FAILED before the fourth
        // IDLE.
        console.execute("CQPeripheralPlugin stopPair []");
        ButtonConsole.until(console, ButtonConsole.entered("IDLE", 4));

        // The list begins with NO_BLUETOOTH before the first IDLE and holds every state the page
        // was sent, in order, across all the steps above.
        List<String> expected = Arrays.asList("NO_BLUETOOTH", "IDLE", "PAIRING", "PAIRING_RUNNING", "PAIRING_SUCCESS", "CONNECTING", "CONNECTED",
                "DISCONNECTING", "IDLE", "SCANNING", "CONNECTING", "CONNECTED", "UNPAIRING", "DISCONNECTING", "IDLE",
                "PAIRING", "PAIRING_RUNNING", "PAIRING_FAILED", "IDLE");
        assertEquals(expected, ButtonConsole.states());

        // one manager, stopped before its first search and between searches, with the button out of reach
        List<Boolean> reports = new CopyOnWriteArrayList<>();
        // Only failure reports are counted. The stop before any search is expected to give one
        // report, and each search for the out-of-reach button one more.
        CQ1Manager manager = new CQ1Manager(RuntimeEnvironment.getApplication(), new CQ1Configuration(), 1, new ISuccessCallback<CQ1Peripheral, Boolean>() {
            public void success(CQ1Peripheral data) {
            }

            public void failed(Boolean data) {
                reports.add(data);
            }
        });
        manager.stop();
        ButtonConsole.until(console, () -> reports.size() == 1);
        BluetoothDevice button = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Cq1Button.ADDRESS);
        // The button's device now turns up in scans, with no scan record, at -50 dBm.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(button, null, -50, 0));
        CQ1PeripheralFilter filter = new CQ1PeripheralFilter();
        filter.address = Cq1Button.ADDRESS;
        // In run 1 the count stays at 1 after idling and the loop then waits for 2; in run 2 it
        // stays at 2 and waits for 3. So the stop at the end of run 1 adds no report by then.
        for (int run = 1; run <= 2; run++) {
            manager.FindCQ1AndConnect(filter);
            // the connect waits for the button's next advertisement without holding the main thread
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(run, reports.size());
            int found = run;
            ButtonConsole.until(console, () -> reports.size() == found + 1);
            manager.stop();
        }

        // the phone still holds a link to the button that no peripheral object has
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, button);
        // A new unpaired peripheral with a null callback is expected to find that link through
        // checkConnectionState.
        assertTrue(new CQ1Peripheral(RuntimeEnvironment.getApplication(), button, -50, CQ1Mode.Unpaired, new CQ1Configuration(), null).checkConnectionState());
    }
}
