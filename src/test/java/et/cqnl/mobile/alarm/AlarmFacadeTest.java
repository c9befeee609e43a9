package et.cqnl.mobile.alarm;

import static et.cqnl.mobile.alarm.AlarmServer.NO_ALARM;
import static et.cqnl.mobile.alarm.AlarmServer.awaitPrinted;
import static et.cqnl.mobile.alarm.AlarmServer.printedTimes;
import static org.junit.Assert.assertEquals;

import console.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page starts, configures, asks and stops the alarm facade, and gets each state on its callback. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFacadeTest {

    private static final String NO_CONFIGURATION = "< CQAlarmingPlugin1 OK {\"state\":\"NO_CONFIGURATION\"} keepCallback=true";

    @Test
    public void thePageDrivesTheFacadeThroughItsStates() throws Exception {
        AlarmServer server = new AlarmServer();
        Console console = new Console();
        console.start();
        console.execute("CQAlarmingPlugin setCallback []");
        console.execute(server.mobileConfiguration());
        awaitPrinted(console, NO_CONFIGURATION);

        // A facade that has no URL yet stops, and starts again.
        console.execute("CQAlarmingPlugin stopAlarmingFacade []");
        awaitPrinted(console, "< CQAlarmingPlugin3 OK \"OK\" keepCallback=false");
        console.execute("CQAlarmingPlugin alarm []");
        awaitPrinted(console, "< CQAlarmingPlugin4 ERROR \"no alarming facade found\" keepCallback=false");
        console.execute("CQAlarmingPlugin startAlarmingFacade []");
        awaitPrinted(console, "< CQAlarmingPlugin5 OK \"OK\" keepCallback=false");
        console.execute("wait 0.5");
        assertEquals(2, printedTimes(NO_CONFIGURATION));

        console.execute(server.alarmConfiguration());
        awaitPrinted(console, NO_ALARM);
        console.execute("CQAlarmingPlugin requestState []");
        awaitPrinted(console, "< CQAlarmingPlugin7 OK \"OK\" keepCallback=false");
        assertEquals(2, printedTimes(NO_ALARM));

        // A server that no longer knows the phone ends the alarm and stops the facade. The
        // pre-alarm's countdown ends there too, before the stop is handled on the main thread.
        server.notAuthorized = true;
        // The main thread is held meanwhile, so the stop waits and only the countdown could go on.
        String notAuthorized = "< CQAlarmingPlugin1 OK {\"state\":\"NoAlarm\",\"reason\":\"NOT_AUTHORIZED\"} keepCallback=true";
        console.execute("CQAlarmingPlugin alarm []");
        for (int i = 0; i < 300 && printedTimes(notAuthorized) == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(5000);
        assertEquals(1, printedTimes(notAuthorized));
        assertEquals(0, printedTimes("* vibrating: [500] repeat from -1"));
        console.execute("wait 0.5");
        console.execute("CQAlarmingPlugin alarm []");
        awaitPrinted(console, "< CQAlarmingPlugin9 ERROR \"no alarming facade found\" keepCallback=false");
    }
}
