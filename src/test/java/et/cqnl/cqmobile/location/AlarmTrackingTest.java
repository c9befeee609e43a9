package et.cqnl.cqmobile.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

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
    }
}
