package et.cqnl.cqmobile.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;

import et.cqnl.mobile.messages.personalalarm.Contact;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Class for handling sending SMS for the client.
 */
public class SmsController {

    /**
     * Debug tag;
     */
    private static final String TAG = "SmsController";

    /**
     * Maximum SMS length in characters.
     */
    public static final int MAX_LENGTH = 160;

    /**
     * The instance to the SMS controller instance.
     */
    private static SmsController instance;

    static {
        // Init instance
        instance = new SmsController();
    }

    /**
     * Get singleton instance to this class for this application.
     *
     * @return The SMS controller instance.
     */
    public static SmsController getInstance() {
        return instance;
    }

    /**
     * Send a SMS message to a number.
     *
     * @param contacts Contacts to send the SMS to.
     * @param body     Message to send.
     * @return {@code true} if sending succeeded.
     */
    public boolean sendMessage(Vector<Contact> contacts, String body) {
        return sendMessage(contacts, body, null);
    }

    /**
     * Send a SMS message to a number.
     *
     * @param contacts Numbers/ Contacts to send the SMS to.
     * @param message  Message to send.
     * @param intent   {@link PendingIntent} to send when SMS was sent.
     * @return {@code true} if sending succeeded.
     */
    public boolean sendMessage(Vector<Contact> contacts, String message, PendingIntent intent) {
        // A single body is wrapped in an array so all overloads share one send path.
        return sendMessage(contacts, new String[]{message}, intent);
    }

    /**
     * Send a SMS message to a number.
     *
     * @param contacts Numbers/ Contacts to send the SMS to.
     * @param bodies   Messages to send.
     * @param intent   {@link PendingIntent} to send when SMS was sent.
     * @return {@code true} if sending succeeded.
     */
    public boolean sendMessage(Vector<Contact> contacts, String[] bodies, PendingIntent intent) {
        // Check permission
        if (ActivityCompat.checkSelfPermission(RuntimeController.getInstance().getApplicationContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Without SEND_SMS nothing is sent to any contact.
            RuntimeController.getInstance().warningLog(TAG, "Not allowed to send SMS due to restricted permissions");
            return false;
        }

        try {
            // Get the default instance of the SmsManager
            SmsManager smsManager = SmsManager.getDefault();

            // Divide the Short Message to parts
            ArrayList<String> messages = new ArrayList<String>();
            // Each body is split into parts that fit one SMS. The parts of all bodies are joined
            // in order and sent one by one.
            for (String body : bodies) {
                messages.addAll(smsManager.divideMessage(body));
            }

            // Send message
            for (Contact contact : contacts) {
                // Fix number
                String mobileNumber = contact.getMobileNumber();
                // Only numbers starting with "0031" are cut, and only to their first 13
                // characters. For example, "00316123456789" (14 characters) becomes
                // "0031612345678"; other numbers are passed unchanged.
                if (mobileNumber.length() > 13 && mobileNumber.startsWith("0031")) {
                    mobileNumber = mobileNumber.substring(0, 13);
                }

                for (String message : messages) {
                    // The same PendingIntent is the sent-intent for every part to every contact.
                    // No delivery report is requested.
                    smsManager.sendTextMessage(mobileNumber, null, message, intent, null);
                }
                RuntimeController.getInstance().debugLog(TAG, String.format("Sent %d SMS parts to %s", messages.size(), contact.getName()));
            }

            // True means every part was handed to SmsManager, not that it was delivered. An empty
            // contact list also returns true.
            return true;
        } catch (Exception e) {
            // Contacts handled before the exception, such as one thrown by a null number, have
            // already been sent to, so false does not mean nothing went out.
            e.printStackTrace();
            return false;
        }
    }

}
