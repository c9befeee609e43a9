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
        Console console = server.startApp();

        console.execute("CQAlarmingPlugin alarm []");
        awaitPrinted(console, PENDING);
        awaitPrinted(console, ALARM);
        String alarmId = server.awaitRequest(console, "1|A|").split("\\|")[4];
        assertTrue(server.awaitRequest(console, "1|A|").endsWith("|" + alarmId + "|b=CareDefault|"));
        assertTrue(server.awaitRequest(console, "1|B|").endsWith("|" + alarmId + "|b=CareDefault|"));

        console.execute("CQAlarmingPlugin reset []");
        await(console, "NoAlarm after the reset", () -> printedTimes(NO_ALARM) == 2);
        assertTrue(server.awaitRequest(console, "1|C|").endsWith("|" + alarmId + "|b=ResetManual|"));
    }
}
