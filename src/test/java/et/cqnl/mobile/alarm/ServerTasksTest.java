/*
 * Starts the app against AlarmServer and follows the device synchronization. First comes a
 * register request F with the alarm counter and device model, then a status request H with the
 * battery level. Then the Configure task is answered, after which the stored ALARM configuration
 * holds the server's contact. After that, server tasks are queued one at a time, and the main
 * looper is advanced so that the next synchronization fetches and answers each one.
 */
package et.cqnl.mobile.alarm;

import static et.cqnl.mobile.alarm.AlarmServer.ALARM;
import static et.cqnl.mobile.alarm.AlarmServer.NO_ALARM;
import static et.cqnl.mobile.alarm.AlarmServer.await;
import static et.cqnl.mobile.alarm.AlarmServer.awaitPrinted;
import static et.cqnl.mobile.alarm.AlarmServer.printedTimes;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import console.Console;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device synchronization registers the phone and sends its status; the server's tasks are carried out. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {

    @Test
    public void thePhoneRegistersAndCarriesOutTheServersTasks() throws Exception {
        AlarmServer server = new AlarmServer();
        Console console = server.startApp();

        String register = server.awaitRequest(console, "1|F|");
        // The request itself is the assertion message, so a failure shows what was sent.
        assertTrue(register, register.contains("|a=AlarmCounter|b=0|") && register.contains("|a=DeviceModel|"));
        assertTrue(server.awaitRequest(console, "1|H|").contains("|b=CqAlertStatus.BatteryLevel|c=80%|"));
        // Register's answer asked for the tasks: Configure is stored and answered with its hash.
        server.awaitRequest(console, "2|B.OKResponse|task-1|2|a=hash-1|b=hash-1|");
        console.execute("CQConfigurationPlugin get [\"ALARM\"]");
        String alarmConfiguration = awaitPrinted(console, "< CQConfigurationPlugin");
        assertTrue(alarmConfiguration, alarmConfiguration.contains("Anna de Vries") && alarmConfiguration.contains("0687654321"));

        // The server resets a running alarm; the synchronization during an alarm fetches the task.
        console.execute("CQAlarmingPlugin alarm []");
        awaitPrinted(console, ALARM);
        // Here the whole fifth field is kept, key included, because it is copied unchanged into
        // the reset task.
        String alarmId = server.awaitRequest(console, "1|B|").split("\\|")[4];
        server.tasks.add("2|A|task-2|1|" + alarmId + "|");
        // Idling the main looper for 31 s is enough for the synchronization during an alarm to
        // fetch the task. With no alarm running, each task in the loop below needs 301 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        server.awaitRequest(console, "2|A.OKResponse|task-2|1|" + alarmId + "|");
        await(console, "NoAlarm after the remote reset", () -> printedTimes(NO_ALARM) == 2);

        for (String task : new String[] {"2|C|task-3|1|a=url|", "2|D|task-4|0|", "2|E|task-5|1|a=task-5|", "2|F|task-6|0|"}) {
            server.tasks.add(task);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
            // The expected answer is the task's first three characters plus .OKResponse and the
            // task id; for example, 2|C|task-3|1|a=url| gives 2|C.OKResponse|task-3|.
            server.awaitRequest(console, task.substring(0, 3) + ".OKResponse|" + task.split("\\|")[2] + "|");
        }
    }
}
