/*
 * Sends each call of the peripheral plugin through the console and checks the printed answers: the
 * state callback, true or false for Cq1 support, and "OK" for the other calls. Each answer is
 * printed with its call's number, so the order of the execute calls fixes which number each answer
 * carries.
 */
package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import console.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class PeripheralPluginTest {

    @Test
    public void thePageGetsTheStateAndTheAdapterAnswersItsCalls() throws Exception {
        Console console = ButtonConsole.start();
        console.execute("CQPeripheralPlugin hasCq1Support []");
        console.execute("CQPeripheralPlugin enableBluetooth []");
        console.execute("CQPeripheralPlugin start []");
        console.execute("CQPeripheralPlugin stop []");
        console.execute("CQPeripheralPlugin requestRSSI []");
        console.execute("CQPeripheralPlugin requestState []");
        console.execute("wait 0.5");
        // enableBluetooth is expected to have switched the shadow adapter on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // With Bluetooth reported as unsupported, the second hasCq1Support, call 9, is expected to
        // answer "false".
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        console.execute("CQPeripheralPlugin hasCq1Support []");

        String state = "< CQPeripheralPlugin2 OK {\"VersionType\":\"Google\",\"API\":\"35\",\"State\":\"NO_BLUETOOTH\",\"PnsnNumber\":\"\",\"BluetoothAddress\":\"\","
                + "\"Manufacturer\":\"\",\"ModelNumber\":\"\",\"Firmware\":\"\",\"SoftwareRev\":\"\",\"BatteryValue\":0,\"Rssi\":0} keepCallback=true";
        // once on setCallback, and again on requestState after start has bound the plugin anew
        assertEquals(2, ButtonConsole.printed().stream().filter(state::equals).count());
        assertTrue(Console.printed.contains("< CQPeripheralPlugin3 OK \"true\" keepCallback=false"));
        // Calls 4 to 8 are the five calls sent between the two hasCq1Support calls, and each is
        // expected to answer "OK".
        for (int call = 4; call <= 8; call++) {
            assertTrue(Console.printed.contains("< CQPeripheralPlugin" + call + " OK \"OK\" keepCallback=false"));
        }
        assertTrue(Console.printed.contains("< CQPeripheralPlugin9 OK \"false\" keepCallback=false"));
    }
}
