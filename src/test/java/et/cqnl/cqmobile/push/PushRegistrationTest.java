/*
 * Checks that the device token reaches the platform in a RegisterPushDevice request both when the
 * page calls register and on the console's token command, and that a register whose requests keep
 * failing ends with an error on its callback. Each step waits with PlatformFake.await before
 * asserting, because the requests go out on other threads.
 */
package et.cqnl.cqmobile.push;

import static org.junit.Assert.assertEquals;

import com.google.firebase.iid.FirebaseInstanceId;

import console.Console;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private static final String REGISTER = "CQPushPlugin register [{\"notificationActivated\": \"onNotification\", \"registered\": \"onRegistered\", \"senderId\": \"42\"}]";

    @Test
    public void theTokenGoesToThePlatformOnRegisterAndOnANewTokenAndANullReplyIsAnError() throws Exception {
        PlatformFake platform = new PlatformFake();
        Console console = new Console();
        console.start();
        console.execute(platform.configuration());
        // The token is read from the same Firebase instance the app uses, so the counts below
        // match only requests that carry exactly this token.
        String token = "\"DeviceToken\":\"" + FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken() + "\"";

        console.execute(REGISTER);
        // Waiting for the OK reply first means the request has already been sent when it is
        // counted.
        PlatformFake.await(console, () -> Console.printed.contains("< CQPushPlugin2 OK \"OK\" keepCallback=false"));
        assertEquals(1, platform.count("\"cmd\":\"RegisterPushDevice\"", token));

        // The token command makes the app send the same token again, so the count must reach 2.
        console.execute("token");
        PlatformFake.await(console, () -> platform.count("\"cmd\":\"RegisterPushDevice\"", token) == 2);

        // From here the platform fake fails the requests, so the register goes through its
        // retries.
        platform.failing = true;
        console.execute(REGISTER);
        // The retries wait in real time (up to 22 s); an interrupt ends them, as HttpRunnable provides.
        AtomicBoolean interrupted = new AtomicBoolean();
        // Finds a thread that is sleeping with HttpRunnable on its stack and interrupts it; the
        // flag keeps the condition true once an interrupt has been sent, so later polls need not
        // find such a thread again.
        PlatformFake.await(console, () -> interrupted.get() || Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> thread.getValue().length > 0 && thread.getValue()[0].getMethodName().equals("sleep")
                        && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().endsWith("HttpRunnable")))
                .peek(thread -> thread.getKey().interrupt()).peek(thread -> interrupted.set(true)).count() > 0);
        // Once the retries are cut short, the page's third callback gets the error reply.
        PlatformFake.await(console, () -> Console.printed.contains("< CQPushPlugin3 ERROR \"Device niet geregistreerd\" keepCallback=false"));
    }
}
