package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertEquals;

import console.Console;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothOffOnTest {

    @Test
    public void theEngineWaitsForBluetoothAndReconnects() throws Exception {
        Console console = ButtonConsole.start();
        ButtonConsole.pair(console);

        // Counts the NO_BLUETOOTH entries already seen, so that the wait below looks for one more
        // however many came before.
        int offs = Collections.frequency(ButtonConsole.states(), "NO_BLUETOOTH");
        console.execute("bluetooth off");
        ButtonConsole.until(console, ButtonConsole.entered("NO_BLUETOOTH", offs + 1));
        console.execute("bluetooth on");
        ButtonConsole.until(console, ButtonConsole.entered("CONNECTED", 2));

        // and while it looks for a button out of reach
        console.execute("cq1 gone");
        console.execute("bluetooth off");
        // a phone takes a moment to switch it on again; the stopped search reports its end in that moment
        console.execute("wait 1");
        console.execute("bluetooth on");
        console.execute("cq1 advertise");
        ButtonConsole.until(console, ButtonConsole.entered("CONNECTED", 3));

        List<String> states = ButtonConsole.states();
        // states() drops consecutive repeats, so each entry here is a real change of state.
        assertEquals(Arrays.asList("CONNECTED", "NO_BLUETOOTH", "IDLE", "SCANNING", "CONNECTING", "CONNECTED",
                "DISCONNECTING", "IDLE", "SCANNING", "NO_BLUETOOTH", "IDLE", "SCANNING", "CONNECTING", "CONNECTED"), states.subList(states.size() - 14, states.size()));
    }
}
