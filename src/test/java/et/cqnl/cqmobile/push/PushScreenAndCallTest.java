/*
 * Checks that a ringing call dims a normal push's alarm to a sparse vibration and pauses its
 * sound, and that ending the call brings both back. It also checks that screen events cancel the
 * alarm, except turning the screen on while it stays locked. It then drives VibrationManager
 * directly: a stop made before the vibrating thread runs keeps the vibration from starting, and a
 * newer vibration's end replaces an earlier one. The helpers note Console.printed's size before a
 * command and read only what was printed after it.
 */
package et.cqnl.cqmobile.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import console.Console;

import et.cqnl.cqmobile.util.VibrationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushScreenAndCallTest {

    private static final String NORMAL_PATTERN = "* vibrating: [0, 2000, 300, 200, 300, 200, 300, 2000, 300, 200, 300, 200, 300] repeat from 0";
    private static final String DIMMED_PATTERN = "* vibrating: [0, 200, 10000, 200, 10000, 200, 10000] repeat from 0";

    /**
     * Returns only the lines this command printed, without waiting for later output.
     */
    private static List<String> run(Console console, String command) throws Exception {
        int before = Console.printed.size();
        console.execute(command);
        return PlatformFake.since(before);
    }

    /**
     * Waits until the normal pattern has been printed after this push, so the alarm is fully
     * running before the next step.
     */
    private static void pushNormal(Console console) throws Exception {
        int before = Console.printed.size();
        console.execute("push {\"type\": \"normal\", \"sound\": \"cqalertalarm\", \"message\": \"Normal\", \"messageId\": \"m1\"}");
        PlatformFake.await(console, () -> PlatformFake.since(before).contains(NORMAL_PATTERN));
    }

    /**
     * Counts as cancelled only when the vibration stops and the named sound pauses as well.
     */
    private static boolean cancelled(List<String> lines) {
        return lines.contains("* vibration cancelled") && lines.stream().anyMatch(line -> line.startsWith("* sound paused: raw/cqalertalarm"));
    }

    @Test
    public void callsDimTheSoundAndVibrationAndTheScreenCancelsThemUnlessItComesOnLocked() throws Exception {
        Console console = new Console();
        console.start();
        console.execute(new PlatformFake().configuration());
        PlatformFake.lengthen("cqalertalarm");

        pushNormal(console);
        int ring = Console.printed.size();
        console.execute("call ring");
        PlatformFake.await(console, () -> PlatformFake.since(ring).contains(DIMMED_PATTERN));
        assertTrue(PlatformFake.since(ring).stream().anyMatch(line -> line.startsWith("* sound paused: raw/cqalertalarm")));
        int end = Console.printed.size();
        console.execute("call end");
        PlatformFake.await(console, () -> PlatformFake.since(end).contains(NORMAL_PATTERN));
        assertTrue(PlatformFake.since(end).stream().anyMatch(line -> line.startsWith("* sound started: raw/cqalertalarm (60000 ms) at ")));
        // No alarm server is configured, so the missed call is sent nowhere and throws nothing.
        assertFalse(PlatformFake.since(ring).stream().anyMatch(line -> line.startsWith("! ")));

        assertTrue(cancelled(run(console, "screen off")));
        // With the screen off the app comes to the front for a normal push.
        int before = Console.printed.size();
        pushNormal(console);
        assertTrue(PlatformFake.since(before).contains("* activity started: android.intent.action.MAIN et.cqnl.cqmobile.CQMobileActivity flags=0x30000000"));
        // Turning the screen on while it is still locked leaves the alarm running; only the unlock
        // cancels it.
        assertFalse(cancelled(run(console, "screen on")));
        assertTrue(cancelled(run(console, "screen unlock")));

        pushNormal(console);
        assertTrue(cancelled(run(console, "broadcast android.intent.action.SCREEN_ON")));
        // Across the whole run, only the push made with the screen off brought the activity to the
        // front.
        assertEquals(1, PlatformFake.since(0).stream().filter(line -> line.startsWith("* activity started")).count());

        // A vibration stopped before its thread has started it never starts: the lock keeps the
        // thread waiting until the stop, and the test waits for the thread to end.
        before = Console.printed.size();
        synchronized (VibrationManager.class) {
            VibrationManager.vibrate(new long[] {0, 400}, 1);
            VibrationManager.stop("TEST");
        }
        // Joining every thread with this name means anything it would print is already in the
        // output before the check.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VibrationManager.vibrate")) {
                thread.join();
            }
        }
        assertFalse(PlatformFake.since(before).stream().anyMatch(line -> line.startsWith("* vibrating")));

        // Two passes of 400 ms end at 800 ms, and a new vibration outlasts the old one's end.
        before = Console.printed.size();
        VibrationManager.vibrate(new long[] {0, 400}, 2);
        Thread.sleep(500);
        assertFalse(PlatformFake.since(before).contains("* vibration cancelled"));
        // This call asks for five passes of 400 ms from about 500 ms, so it ends near 2500 ms: at
        // about 1500 ms (past the first's 800 ms) nothing is cancelled yet, and at about 3500 ms
        // it is.
        VibrationManager.vibrate(new long[] {0, 400}, 5);
        Thread.sleep(1000);
        assertFalse(PlatformFake.since(before).contains("* vibration cancelled"));
        Thread.sleep(2000);
        assertTrue(PlatformFake.since(before).contains("* vibration cancelled"));
    }
}
