package et.cqnl.mobile.bluetooth;

import static org.junit.Assert.assertEquals;

import console.Console;

import et.cqnl.cqmobile.CQMobileActivity;
import et.cqnl.cqmobile.util.RuntimeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonPressTest {

    private static final String PENDING = "< CQAlarmingPlugin4 OK {\"state\":\"AlarmPending\"";
    private static final String NO_ALARM = "< CQAlarmingPlugin4 OK {\"state\":\"NoAlarm\",\"reason\":\"NORMAL\"} keepCallback=true";

    @Test
    public void pressesRaiseAndResetTheAlarmAlsoFromTheButtonCache() throws Exception {
        Console console = ButtonConsole.start();
        ButtonConsole.pair(console);
        console.execute("CQAlarmingPlugin setCallback []");
        // the page has the state it asked for before the button is pressed
        ButtonConsole.until(console, ButtonConsole.shown(NO_ALARM));
        // the app is in the background, as the activity's onPause tells it
        RuntimeController.getInstance().pauseActivity();

        console.execute("cq1 press alarm");
        ButtonConsole.until(console, ButtonConsole.shown(PENDING));
        ButtonConsole.until(console, ButtonConsole.shown("* activity started: android.intent.action.MAIN " + CQMobileActivity.class.getName()));
        // the alarm's light effect reaches the button
        ButtonConsole.until(console, ButtonConsole.shown("* cq1 written LED effect: 01"));

        console.execute("cq1 press reset");
        ButtonConsole.until(console, () -> count(NO_ALARM) == 2);

        // pressed while out of reach: delivered from the button cache on the next connect, the
        // presses delivered before are not
        console.execute("cq1 gone");
        console.execute("cq1 press alarm");
        console.execute("cq1 advertise");
        ButtonConsole.until(console, ButtonConsole.entered("CONNECTED", 2));
        ButtonConsole.until(console, () -> count(PENDING) == 2);
        console.execute("wait 0.5");
        assertEquals(2, count(PENDING));
        assertEquals(2, count(NO_ALARM));
    }

    private static long count(String prefix) {
        return ButtonConsole.printed().stream().filter(line -> line.startsWith(prefix)).count();
    }
}
