/*
 * Follows the location settings through one session against the fake platform. The Login fetches
 * them, each LocationUpdate answer carries them, the periodic task fetches them again, and the
 * Logout restores the defaults. The platform's settings string is swapped between steps, so each
 * applied value shows which request delivered it.
 */
package et.cqnl.cqmobile.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import et.cqnl.cqmobile.events.UserInterfaceEventController;
import et.cqnl.cqmobile.events.UserInterfaceEventName;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.LocationConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {

    @Test
    public void theServersSettingsApplyUntilTheLogout() throws Exception {
        // The shared location configuration is read directly, so the test sees the values the app
        // applied.
        LocationConfiguration location = (LocationConfiguration) Configuration.get(ConfigurationComponent.LOCATION);
        // Asked for at the Login: tracking on.
        Platform platform = new Platform("{\"LocationUpdatesEnabled\": true, \"LocationMinDistance\": 50}");
        platform.await(location::getUpdatesEnabled);
        assertEquals(50, location.getMinDistance());

        // Another Login asks once, however often the service was started before.
        int asked = platform.data("GetLocationSettings").size();
        platform.configure();
        platform.console.execute("CQMobilePlugin fireEvent [\"Login\"]");
        platform.await(() -> platform.data("GetLocationSettings").size() > asked);
        // An extra second in which a duplicate fetch would show up before the exact count is
        // checked.
        platform.console.execute("wait 1");
        assertEquals(asked + 1, platform.data("GetLocationSettings").size());

        // Answered with each LocationUpdate.
        platform.settings = "{\"LocationUpdatesEnabled\": true, \"LocationMinDistance\": 80}";
        // The settings were swapped first, so the answer to this fix's LocationUpdate is what sets
        // the distance to 80.
        platform.console.execute("location 52.0907 5.1214 12 gps");
        platform.await(() -> location.getMinDistance() == 80);
        assertEquals(1, platform.data("LocationUpdate").size());

        // Asked for by the UpdateLocationSettingsTask, every 300 s: tracking off.
        int before = platform.data("GetLocationSettings").size();
        platform.settings = "{\"LocationUpdatesEnabled\": false}";
        // 301 s on the phone's clock passes the 300 s period once, and that fetch brings tracking
        // off.
        Platform.pass(301);
        platform.await(() -> !location.getUpdatesEnabled());
        assertEquals(before + 1, platform.data("GetLocationSettings").size());
        // With tracking off this fix is not sent, so the count stays at one.
        platform.console.execute("location 52.2000 5.2000 12 gps");
        platform.console.execute("wait 0.5");
        assertEquals(1, platform.data("LocationUpdate").size());

        // The Logout puts them back.
        UserInterfaceEventController.getInstance().fireEvent(UserInterfaceEventName.Logout);
        // After the Logout the distance reads 30 and tracking is off.
        assertEquals(30, location.getMinDistance());
        assertFalse(location.getUpdatesEnabled());
    }
}
