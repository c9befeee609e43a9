/*
 * Checks the actions that hand off to other apps. Each of the five calls must start a view intent
 * with the expected URI and answer OK, as calls 1 to 5 in order.
 */
package et.cqnl.cqmobile;

import static org.junit.Assert.assertTrue;

import console.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartedActivitiesTest {

    @Test
    public void skypeAndTheDoorAppsAreOpened() throws Exception {
        Console console = new Console();
        console.start();
        // With true the call URI gets the video=1 parameter; the next call, with false, leaves it
        // off.
        console.execute("CQMobilePlugin skypeCall [\"echo123\", true]");
        console.execute("CQMobilePlugin skypeCall [\"echo123\", false]");
        console.execute("CQMobilePlugin openIvanaEasyDoor [\"L1\"]");
        // A null lock id turns the show URI with a lock into the scan URI.
        console.execute("CQMobilePlugin openIvanaEasyDoor [null]");
        console.execute("CQMobilePlugin openOptiloxClavisioDoor [1]");
        // Lets the app run 2.5 s before the checks, so that starts it makes later are also
        // printed.
        console.execute("wait 2.5");

        assertTrue(Console.printed.contains("* activity started: android.intent.action.VIEW skype:echo123?call&video=1"));
        assertTrue(Console.printed.contains("* activity started: android.intent.action.VIEW skype:echo123?call"));
        assertTrue(Console.printed.contains("* activity started: android.intent.action.VIEW x-simplex-app://app.local/show?lock=L1&caption=CQNetLive"));
        assertTrue(Console.printed.contains("* activity started: android.intent.action.VIEW x-simplex-app://app.local/scan?caption=CQNetLive"));
        assertTrue(Console.printed.contains("* activity started: android.intent.action.VIEW http://mobilekeys.nl/client/unlock"));
        // Calls 1 to 5 are the five calls above, in order.
        for (int call = 1; call <= 5; call++) {
            assertTrue(Console.printed.contains("< CQMobilePlugin" + call + " OK \"OK\" keepCallback=false"));
        }
    }
}
