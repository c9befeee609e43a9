/*
 * Checks how the location status follows the two providers. Both on gives HighAccuracy, one on
 * gives LowAccuracy, and none gives Off. Each status is read right after its console command with
 * no wait, so the change must already be applied when the command returns.
 */
package et.cqnl.cqmobile.location;

import static org.junit.Assert.assertEquals;

import console.Console;

import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.LocationConfiguration;
import et.cqnl.mobile.configuration.cq.LocationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderStatusTest {

    @Test
    public void theLocationStatusFollowsTheProviders() throws Exception {
        Console console = new Console();
        console.start();
        LocationConfiguration location = (LocationConfiguration) Configuration.get(ConfigurationComponent.LOCATION);
        // The phone starts with GPS on and the network provider off.
        assertEquals(LocationStatus.LowAccuracy, location.getLocationStatus());

        console.execute("provider network on");
        // GPS and network are both on.
        assertEquals(LocationStatus.HighAccuracy, location.getLocationStatus());
        console.execute("provider gps off");
        // Only the network provider is left, which still counts as LowAccuracy.
        assertEquals(LocationStatus.LowAccuracy, location.getLocationStatus());
        console.execute("provider network off");
        // Both providers are now off.
        assertEquals(LocationStatus.Off, location.getLocationStatus());
    }
}
