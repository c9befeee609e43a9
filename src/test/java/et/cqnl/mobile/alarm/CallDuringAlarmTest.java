/*
 * Drives the app through its console against an AlarmServer: an alarm is raised and its id is read
 * from the server's B request, then a phone call is rung, answered and ended. The server must then
 * see D and E requests naming the caller's number and that alarm id, then a C request, and the
 * alarm must be back at NoAlarm.
 */
package et.cqnl.mobile.alarm;

import static et.cqnl.mobile.alarm.AlarmServer.ALARM;
import static et.cqnl.mobile.alarm.AlarmServer.NO_ALARM;
import static et.cqnl.mobile.alarm.AlarmServer.await;
import static et.cqnl.mobile.alarm.AlarmServer.awaitPrinted;
import static et.cqnl.mobile.alarm.AlarmServer.printedTimes;
import static org.junit.Assert.assertTrue;

import console.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call taken during an alarm is told to the server, and hanging up resets the alarm. */
@RunWith(RobolectricTestRunner.class)
public class CallDuringAlarmTest {

    @Test
    public void aCallDuringTheAlarmIsReportedAndEndsIt() throws Exception {
        AlarmServer server = new AlarmServer();
        Console console = server.startApp();
        console.execute("CQAlarmingPlugin alarm []");
        awaitPrinted(console, ALARM);
        // The fifth pipe-separated field of the B request is cut by two characters, so that only
        // the text after its two-character key is matched after c= below.
        String alarmId = server.awaitRequest(console, "1|B|").split("\\|")[4].substring(2);

        console.execute("call ring");
        console.execute("call answer");
        console.execute("call end");
        assertTrue(server.awaitRequest(console, "1|D|").contains("|b=0201234567|c=" + alarmId + "|"));
        assertTrue(server.awaitRequest(console, "1|E|").contains("|b=0201234567|c=" + alarmId + "|"));
        server.awaitRequest(console, "1|C|");
        // A second NoAlarm line appears only after the call, so it marks the reset that the call's
        // end brings.
        await(console, "NoAlarm after the call", () -> printedTimes(NO_ALARM) == 2);
    }
}
