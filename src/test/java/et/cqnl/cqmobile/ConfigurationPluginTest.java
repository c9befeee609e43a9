/*
 * Drives CQConfigurationPlugin through the Console. A get for each of six components answers with
 * that component's JSON and its dirty flag, and an unknown name gets an ERROR reply. setCallback
 * then reports four components with keepCallback=true and reports again when the network provider
 * is switched on. Finally a freshly loaded AlarmConfiguration must read the dirty flag stored for
 * ALARM, not the one PERIPHERAL wrote afterwards.
 */
package et.cqnl.cqmobile;

import static et.cqnl.cqmobile.TranslationPluginTest.await;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import console.Console;

import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationPluginTest {

    @Test
    public void thePageReadsEachComponentAndHearsOfItsChanges() throws Exception {
        Console console = new Console();
        console.start();
        String[] components = {"ALARM", "PERIPHERAL", "LOCATION", "STATISTIC", "COMMON", "TRANSLATION"};
        for (int i = 0; i < components.length; i++) {
            // The i-th get, counting from 0, expects reply number i + 1; for example, PERIPHERAL
            // at i = 1 expects CQConfigurationPlugin2.
            String reply = "< CQConfigurationPlugin" + (i + 1) + " OK {";
            String end = "\"component\":\"" + components[i] + "\"} keepCallback=false";
            console.execute("CQConfigurationPlugin get [\"" + components[i] + "\"]");
            await(console, line -> line.startsWith(reply) && line.contains("\"dirty\":") && line.endsWith(end));
        }
        // Names are matched exactly, so lower-case alarm, the seventh call, is rejected.
        console.execute("CQConfigurationPlugin get [\"alarm\"]");
        await(console, line -> line.equals("< CQConfigurationPlugin7 ERROR \"'alarm' is not a valid component\" keepCallback=false"));

        // Four components at once, kept open for their changes.
        console.execute("CQConfigurationPlugin setCallback []");
        for (String component : new String[] {"ALARM", "PERIPHERAL", "LOCATION", "STATISTIC"}) {
            // All four answers carry reply number 8 and keep the callback open, because the single
            // setCallback call serves them all.
            await(console, line -> line.startsWith("< CQConfigurationPlugin8 OK {") && line.endsWith("\"component\":\"" + component + "\"} keepCallback=true"));
        }
        console.execute("provider network on");
        // Turning the network provider on must push a change through that same open callback, with
        // LocationStatus HighAccuracy.
        await(console, line -> line.startsWith("< CQConfigurationPlugin8 OK {") && line.contains("\"LocationStatus\":\"HighAccuracy\""));

        // After a restart each component loads its own dirty flag, not the one written last.
        Context app = RuntimeEnvironment.getApplication();
        // ALARM is set dirty before PERIPHERAL is set clean, so a flag shared between them would
        // read false and fail the check.
        Configuration.get(ConfigurationComponent.ALARM).setDirty(app, true);
        Configuration.get(ConfigurationComponent.PERIPHERAL).setDirty(app, false);
        // Loading a new AlarmConfiguration from the application context plays the part of a
        // restart.
        Configuration restarted = new AlarmConfiguration();
        restarted.load(app);
        assertTrue(restarted.getDirty());
    }
}
