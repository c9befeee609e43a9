/*
 * Starts the app in the test console and checks three things: it loads its bundled start page, a
 * known action answers with the native version, and an unknown action on another plugin answers
 * with an error naming that action.
 */
package et.cqnl.cqmobile;

import static org.junit.Assert.assertTrue;

import console.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theAppStartsWithItsPageAndAnswersThePagesCalls() throws Exception {
        Console console = new Console();
        console.start();
        console.execute("CQMobilePlugin getApplicationNativeVersion []");
        // This call is numbered 2 because it comes after the first one, and the expected error
        // reply relies on that number.
        console.execute("CQAlarmingPlugin nosuchaction []");

        assertTrue(Console.printed.contains("started: file:///android_asset/www/index.html"));
        assertTrue(Console.printed.contains("< CQMobilePlugin1 OK \"5.6.4\" keepCallback=false"));
        assertTrue(Console.printed.contains("< CQAlarmingPlugin2 ERROR \"'nosuchaction' is not a valid action\" keepCallback=false"));
    }
}
