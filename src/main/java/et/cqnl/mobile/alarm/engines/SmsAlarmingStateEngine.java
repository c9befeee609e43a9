package et.cqnl.mobile.alarm.engines;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import et.cqnl.cqmobile.location.LocationService;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.cqmobile.util.SmsController;
import et.cqnl.mobile.alarm.AlarmingFacade;
import et.cqnl.mobile.alarm.AlarmingResultListener;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.messages.personalalarm.Contact;
import et.cqnl.mobile.translation.TranslationController;

import java.util.Vector;

public class SmsAlarmingStateEngine implements IAlarming {
	private AlarmingResultListener listener = null;
	private Context context;
	private final String SMS_SENT_INTENT = RuntimeController.getInstance().prefixIntentName("alarm.engines.SMS_SENT_INTENT");
	
	/**
	 * Create a new SmsAlarming engine and get notified when the state engine has changed.
	 * @param listener The AlarmingResultListener that will be notified of the results.
	 */
	public SmsAlarmingStateEngine(Context context, AlarmingResultListener listener) {
		this.context = context;
		this.listener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(SMS_SENT_INTENT);
		// Registered for the engine's lifetime; destroy must be called to unregister it, and only
		// once, since Android throws on unregistering an unknown receiver.
		AlarmingFacade.registerAppReceiver(this.context, smsMessageSentReceiver, filter);
	}
	
	@Override
	public void preAlarm(String alarmId) {
		// Not used for SMS alarming.
	}
	
	@Override
	public void alarm() {
		// Get notified once the alarm message has been sent.
		Intent sentIntent = new Intent(SMS_SENT_INTENT);
		// FLAG_ONE_SHOT lets this pending intent fire a single time, so each alarm call reports
		// one send result through the receiver.
		PendingIntent smsIntent = PendingIntent.getBroadcast(this.context, 0, sentIntent, PendingIntent.FLAG_ONE_SHOT);
		
		// Compose the message and send it to the configured contacts.
		AlarmConfiguration config = (AlarmConfiguration) Configuration.get(ConfigurationComponent.ALARM);
		Vector<Contact> contacts = config.getContacts();
		
		// With no contacts nothing is sent and the receiver never fires, so the failure is
		// reported here.
		if(contacts.size() == 0) {
			// There are no known contacts. Informing the listener immediately about this.
			this.listener.alarmNotDelivered();
		} else {
			// Translations use "{0}" placeholders, converted to %s for String.format; the trailing
			// space separates the reason from the client name.
			String textPrefix = String.format(TranslationController.getInstance().translate("AlarmMessage").replace("{0}", "%s") + " ", config.getAlarmReasonTranslation());
			String phoneNumber = config.getClientPhoneNumber();
			String textInfix = "";

			if(!TextUtils.isEmpty(phoneNumber)) {
				textInfix = String.format("\n%s: %s", TranslationController.getInstance().translate("PhoneNumberShort").replace("{0}", "%s"), phoneNumber);
			}
			
			// The client name is truncated so the whole message fits in a single SMS of 160 characters.
			String textSuffix = config.getClientName();
			// Only the name is shortened, so the phone number is never cut. Example: a
			// 50-character prefix and a 25-character infix leave 85 characters for the name. A
			// prefix and infix of 160 characters or more leave no room, and the name is left out.
			int maximumSuffixLength = Math.max(0, 160 - (textPrefix.length() + textInfix.length()));
			String fullmessage = textPrefix + ((textSuffix.length() > maximumSuffixLength) ? textSuffix.substring(0, maximumSuffixLength) : textSuffix) + textInfix;

			
			// On success the outcome arrives later through smsMessageSentReceiver; only an
			// immediate refusal is reported here.
			if(!SmsController.getInstance().sendMessage(contacts, fullmessage, smsIntent)) {
				// Sending the SMS message has failed. Informing the listener about this.
				this.listener.alarmNotDelivered();			
			}
		}
	}
	
	@Override
	public void resetAlarm() {
		// Both reset paths only stop location pinging; no SMS is sent.
		Intent smsBroadcastIntent = new Intent(LocationService.DISABLE_ALARM_SMS_LOCATION_INTENT);
		this.context.sendBroadcast(smsBroadcastIntent);
	}

    @Override
    public void remoteResetAlarm() {
        Intent smsBroadcastIntent = new Intent(LocationService.DISABLE_ALARM_SMS_LOCATION_INTENT);
        this.context.sendBroadcast(smsBroadcastIntent);
    }

	@Override
	public void destroy() {
		this.context.unregisterReceiver(this.smsMessageSentReceiver);
	}
	
	/**
	* Broadcast receiver to check whether the alarming message has been sent.
	* In that case the state engine should communicate back that the message has been delivered and should enable
	* the SMS Location pinging from the Location Service.
	*/
	private BroadcastReceiver smsMessageSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(SmsAlarmingStateEngine.this.listener == null) {
				return;
			}
			
			// Check which sending type occurred.
			switch(getResultCode()) {	
				// Every result code other than RESULT_OK counts as not delivered.
				default:
					SmsAlarmingStateEngine.this.listener.alarmNotDelivered();
					break;
				case android.app.Activity.RESULT_OK:
					SmsAlarmingStateEngine.this.listener.alarmDelivered();
					// Pinging the location background service.
					Intent smsBroadcastIntent = new Intent(LocationService.ENABLE_ALARM_SMS_LOCATION_INTENT);
					// Location pinging starts only after a confirmed send; the reset methods
					// broadcast the matching disable intent.
					context.sendBroadcast(smsBroadcastIntent);
					break;
			}
		}
	};
}
