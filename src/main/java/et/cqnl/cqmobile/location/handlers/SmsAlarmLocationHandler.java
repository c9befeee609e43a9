/*
 * Sends alarm location fixes by SMS instead of to the platform. The base handler filters fixes on
 * the alarm intervals. Each accepted fix becomes one text message, passed to the SMS controller
 * with the alarm configuration's contacts. The message holds the translated alarm text with the
 * alarm reason, the client name, a map link with the coordinates and, when one is configured, the
 * client phone number.
 */
package et.cqnl.cqmobile.location.handlers;

import android.location.Location;
import android.text.TextUtils;

import et.cqnl.cqmobile.util.LogOptions;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.cqmobile.util.SmsController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.configuration.cq.LocationConfiguration;
import et.cqnl.mobile.translation.TranslationController;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Vector;

public class SmsAlarmLocationHandler extends LocationHandler {

    private static final String TAG = "SmsAlarmLocationHandler";

    public SmsAlarmLocationHandler(LocationConfiguration locationConfiguration) {
        super(locationConfiguration);
    }

    @Override
    public int getUpdateInterval() {
        return this.locationConfiguration.getAlarmMinInterval();
    }

    @Override
    protected int getSendInterval() {
        return this.locationConfiguration.getAlarmMaxInterval();
    }

    @Override
    protected void sendLocation(Location location) {
        AlarmConfiguration alarmConfiguration = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);
        // handleLocationUpdate sets the same value again after this method returns.
        lastLocation = location;

        Vector contacts = alarmConfiguration.getContacts();
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %f writes
        // six decimals, for example 52.370216,4.895168.
        String locationMessage = String.format(Locale.US, ":\nhttps://maps.google.nl/?q=%f,%f", location.getLatitude(), location.getLongitude());
        String clientPhoneNumber = alarmConfiguration.getClientPhoneNumber();
        // The phone number line is added only when a client phone number is configured.
        if(!TextUtils.isEmpty(clientPhoneNumber)) {
            String simphoneNumberMessage = TranslationController.getInstance().translate("PhoneNumberShort").replace("{0}", "%s");
            locationMessage = locationMessage.concat(String.format("\n%s: %s.", simphoneNumberMessage, clientPhoneNumber));
        }

        // The translated template's {0} becomes %s so String.format can put in the alarm reason;
        // the trailing space separates it from the client name appended next.
        String rawbody = TranslationController.getInstance().translate("AlarmLocationTextMessage").replace("{0}", "%s");
        String alarmMessage = String.format(rawbody + " ", alarmConfiguration.getAlarmReasonTranslation());

        // Message body should not exceed 160 characters
        String subjectName = alarmConfiguration.getClientName();
        // The client name is cut so the whole text fits in 160 characters. For example, if the
        // location and alarm text use 100, 60 remain for the name; if they use 160 or more, the
        // name is left out.
        int maxLengthRemaining = 160 - (locationMessage.length() + alarmMessage.length());
        if (subjectName.length() > maxLengthRemaining) {
            subjectName = subjectName.substring(0, Math.max(0, maxLengthRemaining));
        }
        alarmMessage += subjectName;
        alarmMessage += locationMessage;

        // Only success is logged; a false result leaves no trace here.
        boolean result = SmsController.getInstance().sendMessage(contacts, alarmMessage);
        if (result) {
            RuntimeController.getInstance().debugLog(TAG, "Location sent to SMS", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
        }
    }
}
