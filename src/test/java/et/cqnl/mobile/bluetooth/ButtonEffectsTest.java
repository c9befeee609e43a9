/*
 * With the button paired, checks that each effect reaches the place where it shows: the connected
 * sound, an LED effect written to the button, and the battery level sent to the page. It also
 * checks that the button's identity and status appear in the alarm server's requests after a
 * synchronization broadcast, and that the disconnected sound plays when the button goes out of
 * reach.
 */
package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertTrue;

import console.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonEffectsTest {

    @Test
    public void ledSoundsBatteryAndDeviceInformationReachWhereTheyAreShown() throws Exception {
        Console console = ButtonConsole.start();
        ButtonConsole.pair(console);
        ButtonConsole.until(console, ButtonConsole.shown("* sound started: raw/connected"));

        console.execute("CQPeripheralPlugin setLedEffect [{\"effect\": 3}]");
        ButtonConsole.until(console, ButtonConsole.shown("* cq1 written LED effect: 03"));
        console.execute("cq1 battery 40");
        ButtonConsole.until(console, ButtonConsole.shown("\"BatteryValue\":40"));

        // the alarm facade's next synchronization registers the button and sends its status
        console.execute("broadcast et.cqnl.cqnetmobile.alarmingfacade.synchronizedevice");
        // The tiny server keeps every request body, so the button's registration and status are
        // searched for there, with until retrying for up to 30 s.
        ButtonConsole.until(console, () -> ButtonConsole.alarmServer.stream().anyMatch(message -> message.contains("|c=PN1001-SN000042|d=C0:01:00:00:00:01|")));
        ButtonConsole.until(console, () -> ButtonConsole.alarmServer.stream().anyMatch(message -> message.contains("|b=CqAlertStatus.Cq1BatteryLevel|c=40%|")));
        assertTrue(ButtonConsole.alarmServer.stream().anyMatch(message -> message.contains("|a=CQ1ResetCounter|b=3|")));

        console.execute("cq1 gone");
        ButtonConsole.until(console, ButtonConsole.shown("* sound started: raw/disconnected"));
    }
}
