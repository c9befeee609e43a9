/*
 * Checks alarm tracking by text message. Two contacts, a client name and a phone number are stored
 * in the alarm configuration. An SMS alarm started on top of a running alarm location then sends
 * each new fix as a text to every contact instead of a LocationUpdate. Its reset hands back to the
 * alarm location, which sends the last fix with the alarm id.
 */
package et.cqnl.cqmobile.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import console.Console;

import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.messages.personalalarm.Contact;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsAlarmTrackingTest {

    @Test
    public void duringAnSmsAlarmFixesAreTextedToTheContacts() throws Exception {
        Platform platform = new Platform("{\"LocationUpdatesEnabled\": true}");
        Context app = RuntimeEnvironment.getApplication();
        // What a Configure task from the server stores.
        AlarmConfiguration alarm = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);
        // The contacts are passed as a Vector built from a two-element list.
        alarm.setContacts(app, new Vector<>(List.of(new Contact("Peter de Vries", "0612345678"), new Contact("Els Jansen", "0687654321"))));
        alarm.setClientName(app, "Anna de Vries");
        alarm.setClientPhoneNumber(app, "0201234567");
        platform.console.execute("location 52.0907 5.1214 12 gps");
        // The first fix goes out as a normal LocationUpdate, which sets the count of one checked
        // later.
        platform.await(() -> platform.data("LocationUpdate").size() == 1);

        // An alarm location runs, then the alarm engine's SMS fallback delivers: the texts win.
        app.sendBroadcast(new Intent(LocationService.ENABLE_ALARM_LOCATION_INTENT).putExtra(LocationService.ALARM_LOCATION_INTENT_ALARM_ID, "4711"));
        // Sent right after the alarm location intent, so both are active when the next fix
        // arrives.
        app.sendBroadcast(new Intent(LocationService.ENABLE_ALARM_SMS_LOCATION_INTENT));
        platform.console.execute("wait 0.2");
        platform.console.execute("location 52.3702 4.8952 10 gps");
        platform.console.execute("wait 0.5");
        // The expected text is made of the alarm reason and client name, a map link with the
        // coordinates at six decimals, and the client's phone number.
        String text = "Location of the Zorgoproep alarm from Anna de Vries:\nhttps://maps.google.nl/?q=52.370200,4.895200\nPhone: 0201234567.";
        assertEquals(List.of("* sms to 0612345678: " + text, "* sms to 0687654321: " + text),
                Console.printed.stream().filter(line -> line.startsWith("* sms")).collect(Collectors.toList()));
        // Still one update: the fix during the SMS alarm went out only as texts.
        assertEquals(1, platform.data("LocationUpdate").size());
        // 60 s on, a long alarm reason leaves no room for the client's name: it is left out.
        alarm.setAlarmReasonTranslation(app, "Zorgoproep ".repeat(12).trim());
        // 58 s, then the fix, then 3 s: 61 s in all since the first text.
        Platform.pass(58);
        platform.console.execute("location 52.3800 4.9000 10 gps");
        Platform.pass(3);
        // In this expected text both the reason and the name are empty, leaving " from :" before
        // the link; only the second contact's line is checked.
        assertTrue(Console.printed.contains("* sms to 0687654321:  from :\nhttps://maps.google.nl/?q=52.380000,4.900000\nPhone: 0201234567."));

        // Its reset: the alarm location takes over again, from the fix the phone's listening kept.
        app.sendBroadcast(new Intent(LocationService.DISABLE_ALARM_SMS_LOCATION_INTENT));
        platform.await(() -> platform.data("LocationUpdate").size() == 2);
        List<JSONObject> sent = platform.data("LocationUpdate");
        assertEquals(2, sent.size());
        // 52.38 is the fix kept by the phone's listening, sent with the first alarm's id 4711.
        assertEquals("52.38", sent.get(1).optString("Latitude"));
        assertEquals("4711", sent.get(1).optString("AlarmId"));
    }
}
