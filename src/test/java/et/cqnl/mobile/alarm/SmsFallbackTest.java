package et.cqnl.mobile.alarm;

import static et.cqnl.mobile.alarm.AlarmServer.ALARM;
import static et.cqnl.mobile.alarm.AlarmServer.await;
import static et.cqnl.mobile.alarm.AlarmServer.awaitPrinted;
import static et.cqnl.mobile.alarm.AlarmServer.printedTimes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import console.Console;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An alarm the server does not take goes by text message to every contact. */
@RunWith(RobolectricTestRunner.class)
public class SmsFallbackTest {

    @Test
    public void theContactsGetOneTextEachWhenTheServerRefuses() throws Exception {
        AlarmServer server = new AlarmServer();
        Console console = server.startApp(AlarmServer.CONFIGURE.replace("Anna de Vries", "Anna de Vries ".repeat(15)));
        // The phone's user allows the app to send text messages.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);

        server.alarmAnswer = "exception";
        console.execute("CQAlarmingPlugin alarm []");
        awaitPrinted(console, ALARM);
        List<String> texts;
        synchronized (Console.class) {
            texts = Console.printed.stream().filter(line -> line.startsWith("* sms to ")).collect(Collectors.toList());
        }
        // The client's name is cut so that the text fits one message of 160 characters.
        assertEquals(2, texts.size());
        assertEquals("* sms to 0612345678: ", texts.get(0).substring(0, 21));
        assertEquals("* sms to 0687654321: ", texts.get(1).substring(0, 21));
        assertEquals(160, texts.get(0).length() - 21);

        // A text the phone could not send leaves the alarm not delivered.
        console.execute("CQAlarmingPlugin reset []");
        console.execute("sms fail");
        console.execute("CQAlarmingPlugin alarm []");
        awaitPrinted(console, "< CQAlarmingPlugin1 OK {\"state\":\"NoAlarm\",\"reason\":\"ALARM_NOT_DELIVERED\"} keepCallback=true");

        // A reason translation that leaves no room for the name still goes out, without it.
        server.tasks.add(AlarmServer.CONFIGURE.replace("task-1", "task-2").replace("d=Zorgoproep", "d=" + "Zorgoproep ".repeat(15)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        server.awaitRequest(console, "2|B.OKResponse|task-2|");
        console.execute("sms ok");
        console.execute("CQAlarmingPlugin alarm []");
        await(console, "the alarm by text message", () -> printedTimes(ALARM) == 2);
    }
}
