package et.cqnl.cqmobile.location;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContinuousTrackingTest {

    @Test
    public void fixesGoToThePlatformWhenFirstFarOrDue() throws Exception {
        Platform platform = new Platform("{\"LocationUpdatesEnabled\": true, \"LocationGpsTimeout\": 30, \"LocationNetworkTimeout\": 120,"
                + " \"LocationMinDistance\": 30, \"LocationMinInterval\": 150, \"LocationMaxInterval\": 5}");
        // The first request: its network step is skipped (the phone starts with that provider
        // off), its GPS step takes a fix; the first fix is sent.
        platform.console.execute("location 52.0907 5.1214 12 gps");
        // At once a second request: 11 m away, within the interval: kept back.
        platform.console.execute("location 52.0908 5.1214 8 gps");
        platform.console.execute("provider network on");
        // 150 s on: a fix 1.1 km away is sent.
        Platform.pass(151);
        platform.console.execute("location 52.1000 5.1300 15 gps");
        platform.await(() -> platform.data("LocationUpdate").size() == 2);
        // 150 s on: GPS gives nothing in its 30 s; the network step keeps a poor fix nearby and
        // reports it when its 120 s are up; the interval has passed, so it is sent.
        Platform.pass(151);
        Platform.pass(31);
        platform.console.execute("location 52.1001 5.1300 300 network");
        platform.console.execute("wait 5");
        Platform.pass(121);
        platform.await(() -> platform.data("LocationUpdate").size() == 3);

        List<JSONObject> sent = platform.data("LocationUpdate");
        assertEquals(3, sent.size());
        assertFix(sent.get(0), "52.0907", "5.1214", "12.0", "gps");
        assertFix(sent.get(1), "52.1", "5.13", "15.0", "gps");
        assertFix(sent.get(2), "52.1001", "5.13", "300.0", "network");
    }

    static void assertFix(JSONObject data, String latitude, String longitude, String accuracy, String provider) {
        assertEquals(latitude, data.optString("Latitude"));
        assertEquals(longitude, data.optString("Longitude"));
        assertEquals(accuracy, data.optString("Accuracy"));
        assertEquals(provider, data.optString("Provider"));
        assertEquals(24, data.optString("Timestamp").length());
    }
}
