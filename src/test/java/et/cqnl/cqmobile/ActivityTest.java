/*
 * Drives CQMobileActivity under Robolectric through the Console and checks the permission flow: a
 * rationale dialog, then the system request for SMS and fine location, then the grant. It also
 * checks that the stored notifications are gone after the volume-up key, and that two deep links
 * leave exactly one printed start of CQMobileActivity. A second case checks that an activity
 * recreated while the rationale shows still asks for the permissions. Console.printed is a static
 * list of printed lines that the assertions search by exact text.
 */
package et.cqnl.cqmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import console.Console;

import et.cqnl.cqmobile.push.Notification;
import et.cqnl.cqmobile.push.NotificationStore;
import et.cqnl.cqmobile.push.NotificationType;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    @Test
    public void rationaleThenPermissionRequestVolumeKeyAndDeepLink() throws Exception {
        Console console = new Console();
        console.start();
        // Starting the console alone is enough to show the rationale, before any system request.
        assertTrue(Console.printed.contains("* dialog: Permissions: CQ-Alert needs your location to send it with an alarm, and sends text messages to your contacts when the alarm server cannot be reached. [OK]"));

        console.execute("dialog OK");
        // Only confirming the rationale with OK starts the system request for both permissions.
        assertTrue(Console.printed.contains("* activity started: android.content.pm.action.REQUEST_PERMISSIONS android.content.pm.extra.REQUEST_PERMISSIONS_NAMES=[android.permission.SEND_SMS, android.permission.ACCESS_FINE_LOCATION] android.content.pm.extra.REQUEST_PERMISSIONS_DEVICE_ID=0"));
        console.execute("permissions grant");
        assertTrue(Console.printed.contains("* permissions granted: android.permission.SEND_SMS, android.permission.ACCESS_FINE_LOCATION"));

        // Logging one notification first gives the emptiness check meaning, because the store is
        // empty afterwards only through the volume-up key.
        NotificationStore.getInstance().logMessage(new Notification("m1", NotificationType.normal, "", "Hello"));
        console.execute("key volume-up");
        assertTrue(NotificationStore.getInstance().getLatestNotifications().isEmpty());

        // Android pauses the activity around onNewIntent, so the app brings itself to the front.
        console.execute("deeplink x-simplex-host://done");
        console.execute("deeplink other://done");
        assertEquals(1, Console.printed.stream().filter(line -> line.contains("CQMobileActivity")).count());
        assertTrue(Console.printed.contains("* activity started: et.cqnl.cqmobile.CQMobileActivity flags=0x10020000"));
    }

    @Test
    public void anActivityRecreatedBeforeTheRationaleIsConfirmedAsksForThePermissionsItself() throws Exception {
        Console console = new Console();
        console.start();
        // Remembers the printed count so that the grant is looked for only among lines printed
        // after the recreation.
        int shown = Console.printed.size();
        // The phone is turned while the rationale shows: Android recreates the activity.
        Field activity = Console.class.getDeclaredField("activityController");
        // The console's activityController field is private, so it is opened by reflection to
        // recreate the activity as Android does on rotation.
        activity.setAccessible(true);
        ((ActivityController<?>) activity.get(console)).recreate();
        // No dialog OK is sent, so the grant can only follow a request the recreated activity made
        // itself.
        console.execute("permissions grant");
        assertTrue(Console.printed.subList(shown, Console.printed.size()).contains("* permissions granted: android.permission.SEND_SMS, android.permission.ACCESS_FINE_LOCATION"));
    }
}
