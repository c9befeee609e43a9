/*
 * The phone's radio for text messages, in the host: SmsManager divides a text into parts, each part
 * the app hands to it is printed, and its sent-intent is fired with the radio's result (RESULT_OK,
 * or a generic failure after the console's "sms fail"). Registered for Robolectric in
 * robolectric.properties.
 */
package console;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class PhoneSms extends ShadowSmsManager {

    static boolean failing;

    /** The radio's split of a text: one part up to 160 characters, else parts of 153. */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        Console.print("* sms to " + destinationAddress + (failing ? " (failed): " : ": ") + text);
        if (sentIntent != null) {
            try {
                sentIntent.send(RuntimeEnvironment.getApplication(), failing ? SmsManager.RESULT_ERROR_GENERIC_FAILURE : Activity.RESULT_OK, null);
            } catch (PendingIntent.CanceledException e) {
                // A one-shot sent-intent is answered once.
            }
        }
    }
}
