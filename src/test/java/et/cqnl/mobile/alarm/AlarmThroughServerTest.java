/*
 * Checks that the page's alarm call reaches the test AlarmServer as an A request and then a B
 * request carrying the same alarm id, while the page sees AlarmPending and then Alarm. It also
 * checks that the reset sends a C request with that id. The Configure task is edited to add an
 * alarming-effects entry, so the list count there goes from 1 to 2.
 */
package et.cqnl.mobile.alarm;

import static et.cqnl.mobile.alarm.AlarmServer.ALARM;
import static et.cqnl.mobile.alarm.AlarmServer.NO_ALARM;
import static et.cqnl.mobile.alarm.AlarmServer.PENDING;
import static et.cqnl.mobile.alarm.AlarmServer.await;
import static et.cqnl.mobile.alarm.AlarmServer.awaitPrinted;
import static et.cqnl.mobile.alarm.AlarmServer.printedTimes;
import static org.junit.Assert.assertTrue;

import console.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's alarm goes to the server as a pre-alarm and then the alarm; its reset follows. */
@RunWith(RobolectricTestRunner.class)
public class AlarmThroughServerTest {

    @Test
    public void anAlarmAndItsResetReachTheServer() throws Exception {
        AlarmServer server = new AlarmServer();
        // The platform's alarming effects: the pre-alarm's step has no sound (-1) but vibrates.
        Console console = server.startApp(AlarmServer.CONFIGURE.replace("objlist:k|1|2|a=preAlarmTimeoutInSeconds|b=1|",
                "objlist:k|2|2|a=preAlarmTimeoutInSeconds|b=1|2|a=alarmingEffectsConfig|b={PRE_ALARM:[{index:0,sound:-1,vibrate:100}]}|"));

        console.execute("CQAlarmingPlugin alarm []");
        awaitPrinted(console, PENDING);
        awaitPrinted(console, ALARM);
        awaitPrinted(console, "* vibrating: [100]");
        // The fifth field of the A request is the alarm id, which the later requests must end
        // with.
        String alarmId = server.awaitRequest(console, "1|A|").split("\\|")[4];
        assertTrue(server.awaitRequest(console, "1|A|").endsWith("|" + alarmId + "|b=CareDefault|"));
        assertTrue(server.awaitRequest(console, "1|B|").endsWith("|" + alarmId + "|b=CareDefault|"));

        console.execute("CQAlarmingPlugin reset []");
        // Waits for a second NoAlarm state on the callback, which comes after the reset.
        await(console, "NoAlarm after the reset", () -> printedTimes(NO_ALARM) == 2);
        assertTrue(server.awaitRequest(console, "1|C|").endsWith("|" + alarmId + "|b=ResetManual|"));
    }
}
