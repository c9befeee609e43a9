/*
 * Pushes two configurations from a PlatformServer through the Console and checks three things: the
 * last one's name is kept in the CQPreferences shared preferences, CQService is created only once,
 * and each configuration registers with the server. It then fires Login, Logout and Login through
 * CQMobilePlugin and checks the server request counts, the service create and destroy lines and
 * the number of receivers for the alarm facade stop. An event name in the wrong case must get an
 * ERROR reply.
 */
package et.cqnl.cqmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import console.Console;

import et.cqnl.mobile.alarm.AlarmingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationAndEventsTest {

    @Test
    public void twoConfigurationsThenLoginLogoutLoginAndABadEventName() throws Exception {
        PlatformServer server = new PlatformServer();
        Console console = new Console();
        console.start();
        console.execute(server.configuration("first"));
        console.execute(server.configuration("testportal"));
        // Lets the work started by the two configurations finish before any count is read.
        console.execute("wait 1");

        assertEquals("testportal", RuntimeEnvironment.getApplication().getSharedPreferences("CQPreferences", Context.MODE_PRIVATE).getString("configurationName", null));
        assertEquals(1, Console.printed.stream().filter("* service created: CQService"::equals).count());
        // Two configurations give two registrations, while the service line above was printed only
        // once.
        assertEquals(2, server.count("RegisterMobileApp"));
        // The first request's JSON body carries the UUID and the application name side by side.
        assertTrue(server.requests.get(0).contains("\"UUID\":\"5a1e7c3b9d2f4a60\",\"ApplicationName\":\"Demo\""));

        // Each Login registers and asks once for the location settings, also after the service
        // had two start commands; Logout stops the service, the next Login starts it again.
        console.execute("CQMobilePlugin fireEvent [\"Login\"]");
        console.execute("CQMobilePlugin fireEvent [\"Logout\"]");
        console.execute("CQMobilePlugin fireEvent [\"Login\"]");
        console.execute("wait 2");
        // Two registrations from the configurations plus one per Login give 4.
        assertEquals(4, server.count("RegisterMobileApp"));
        assertEquals(1, server.count("GetLocationSettings"));
        assertTrue(Console.printed.contains("* service destroyed: CQService"));
        // Two creations in all: one at configuration, and one by the second Login after Logout
        // destroyed the service.
        assertEquals(2, Console.printed.stream().filter("* service created: CQService"::equals).count());
        // Only the running service's alarming part listens for the stop of its alarm facade.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(AlarmingService.STOP_ALARMFACADE_INTENT)).count());

        // Event names are matched by case, so "login" fails with an ERROR reply that does not keep
        // its callback.
        console.execute("CQMobilePlugin fireEvent [\"login\"]");
        assertTrue(Console.printed.contains("< CQMobilePlugin6 ERROR \"'login' is not a valid event name\" keepCallback=false"));
    }
}
