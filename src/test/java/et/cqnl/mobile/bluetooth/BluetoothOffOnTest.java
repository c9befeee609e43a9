package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertEquals;

import console.Console;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothOffOnTest {

    @Test
    public void theEngineWaitsForBluetoothAndReconnects() throws Exception {
        Console console = ButtonConsole.start();
        ButtonConsole.pair(console);

        console.execute("bluetooth off");
        ButtonConsole.until(console, ButtonConsole.entered("NO_BLUETOOTH", 2));
        console.execute("bluetooth on");
        ButtonConsole.until(console, ButtonConsole.entered("CONNECTED", 2));

        assertEquals(Arrays.asList("CONNECTED", "NO_BLUETOOTH", "IDLE", "SCANNING", "CONNECTING", "CONNECTED"),
                ButtonConsole.states().subList(ButtonConsole.states().size() - 6, ButtonConsole.states().size()));
    }
}
