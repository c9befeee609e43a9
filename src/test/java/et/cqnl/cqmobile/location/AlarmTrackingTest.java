package et.cqnl.cqmobile.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import console.Console;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmTrackingTest {

    @Test
    public void duringAnAlarmFixesCarryTheAlarmId() throws Exception {
        Platform platform = new Platform("{\"LocationUpdatesEnabled\": true, \"LocationAlarmMinInterval\": 60, \"LocationAlarmMaxInterval\": 360}");
        Context app = RuntimeEnvironment.getApplication();
        platform.console.execute("location 52.0907 5.1214 12 gps");
        platform.await(() -> platform.data("LocationUpdate").size() == 1);

        // The alarm engine, on a delivered alarm.
        app.sendBroadcast(new Intent(LocationService.ENABLE_ALARM_LOCATION_INTENT).putExtra(LocationService.ALARM_LOCATION_INTENT_ALARM_ID, "4711"));
        platform.console.execute("wait 0.2");
        platform.console.execute("location 52.0911 5.1221 10 gps");
        platform.await(() -> platform.data("LocationUpdate").size() == 2);
        // The alarm interval (60 s) keeps the phone's providers listening, once a second.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).stream().anyMatch(request -> request.getIntervalMillis() == 1000));

        // The alarm engine, on the reset: continuous tracking again, from the fix the phone's
        // listening kept (at most 30 s old).
        app.sendBroadcast(new Intent(LocationService.DISABLE_ALARM_LOCATION_INTENT).putExtra(LocationService.ALARM_LOCATION_INTENT_ALARM_ID, "4711"));
        platform.await(() -> platform.data("LocationUpdate").size() == 3);

        List<JSONObject> sent = platform.data("LocationUpdate");
        assertEquals(3, sent.size());
        assertFalse(sent.get(0).has("AlarmId"));
        assertEquals("52.0911", sent.get(1).optString("Latitude"));
        assertEquals("4711", sent.get(1).optString("AlarmId"));
        assertEquals("52.0911", sent.get(2).optString("Latitude"));
        assertFalse(sent.get(2).has("AlarmId"));

        // Another alarm. 60 s on, the listening kept a 50 m fix, the best found: the network step
        // is skipped (provider off) and the fix is sent.
        app.sendBroadcast(new Intent(LocationService.ENABLE_ALARM_LOCATION_INTENT).putExtra(LocationService.ALARM_LOCATION_INTENT_ALARM_ID, "4712"));
        platform.await(() -> platform.data("LocationUpdate").size() == 4);
        Platform.pass(58);
        platform.console.execute("location 52.1000 5.1300 50 gps");
        Platform.pass(3);
        platform.await(() -> platform.data("LocationUpdate").size() == 5);
        assertEquals("50.0", platform.data("LocationUpdate").get(4).optString("Accuracy"));

        // The Logout stops the service while a request waits on the network: the listening ends,
        // and the request's end later finds nothing left to schedule.
        platform.console.execute("provider network on");
        Platform.pass(61);
        platform.console.execute("CQMobilePlugin fireEvent [\"Logout\"]");
        assertTrue(Console.printed.contains("* service destroyed: CQService"));
        Platform.pass(121);
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(5, platform.data("LocationUpdate").size());
    }
}
