/*
 * Checks what happens when a notification is tapped, swiped, tapped through the service or
 * cancelled from the page. Each of these stops the sound and vibration, and the next push starts a
 * fresh inbox of one message, so all earlier messages count as handled. It also checks that the
 * notification's intent carries the newest message id, while the page's getMessageId gives one id
 * and then an empty string. The helpers push a message and wait for its vibration (except for
 * low), or run a cancelling command and assert that it stopped both.
 */
package et.cqnl.cqmobile.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import console.Console;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTapTest {

    /** A push whose sound (and, above low, vibration) has started. */
    private static List<String> push(Console console, String type, String message) throws Exception {
        int before = Console.printed.size();
        console.execute("push {\"type\": \"" + type + "\", \"sound\": \"cqalertalarm\", \"message\": \"" + message + "\", \"messageId\": \"" + message + "\"}");
        // Low pushes do not vibrate, so for them the wait ends at once.
        PlatformFake.await(console, () -> type.equals("low") || PlatformFake.since(before).stream().anyMatch(line -> line.startsWith("* vibrating")));
        return PlatformFake.since(before);
    }

    /** Taps, swipes or otherwise cancels the handling, and shows that the sound and vibration stopped. */
    private static List<String> cancel(Console console, String command) throws Exception {
        int before = Console.printed.size();
        console.execute(command);
        List<String> done = PlatformFake.since(before);
        // The printed lines are the assertion message, so a failure shows what the command did.
        assertTrue(done.toString(), done.contains("* vibration cancelled") && done.stream().anyMatch(line -> line.startsWith("* sound paused: raw/cqalertalarm")));
        return done;
    }

    @Test
    public void tapHandsThePageTheMessageAndEveryCancelMarksAllHandled() throws Exception {
        PlatformFake platform = new PlatformFake();
        Console console = new Console();
        console.start();
        console.execute(platform.configuration());
        // Register names onNotification as the page's function, which the tap later calls with the
        // message id.
        console.execute("CQPushPlugin register [{\"notificationActivated\": \"onNotification\", \"registered\": \"onRegistered\", \"senderId\": \"42\"}]");
        PlatformFake.lengthen("cqalertalarm");

        push(console, "normal", "m1");
        push(console, "low", "m2");
        // The notification opens with the newest message's id.
        android.app.Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification("CQ-Alert", 222);
        assertEquals("m2", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("messageId"));
        console.execute("CQMobilePlugin getMessageId []");
        console.execute("CQMobilePlugin getMessageId []");
        // The first getMessageId gets m1 and the second an empty string, so the id is handed out
        // only once.
        assertTrue(Console.printed.contains("< CQMobilePlugin3 OK \"m1\" keepCallback=false"));
        assertTrue(Console.printed.contains("< CQMobilePlugin4 OK \"\" keepCallback=false"));

        List<String> tapped = cancel(console, "tap");
        assertTrue(tapped.contains("< js javascript:onNotification({\"MessageId\":\"m1\"})"));
        assertTrue(tapped.contains("* notification cancelled: CQ-Alert/222"));
        assertTrue(tapped.contains("* activity started: android.intent.action.MAIN et.cqnl.cqmobile.CQMobileActivity flags=0x30000000 callback=onNotification"));
        // An inbox of one message after the tap shows that m1 and m2 are no longer counted.
        assertTrue(push(console, "high", "m3").stream().anyMatch(line -> line.contains("inbox \"There is 1 message\" [m3] number=1")));

        cancel(console, "swipe");
        assertTrue(push(console, "high", "m4").stream().anyMatch(line -> line.contains("inbox \"There is 1 message\" [m4] number=1")));

        assertTrue(cancel(console, "tap service").contains("* activity started: android.intent.action.MAIN et.cqnl.cqmobile.CQMobileActivity flags=0x30000000"));
        assertTrue(push(console, "high", "m5").stream().anyMatch(line -> line.contains("inbox \"There is 1 message\" [m5] number=1")));

        cancel(console, "CQMobilePlugin cancelNotification []");
        assertTrue(push(console, "low", "m6").stream().anyMatch(line -> line.contains("inbox \"There is 1 message\" [m6] number=1")));
        // Six pushes were made, so the platform must get six delivery reports.
        PlatformFake.await(console, () -> platform.count("\"cmd\":\"PushMessageDelivered\"") == 6);
    }
}
