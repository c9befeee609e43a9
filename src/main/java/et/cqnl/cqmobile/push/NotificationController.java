/*
 * Plays vibration and sound for incoming push notifications, using the handling behaviour looked
 * up for each one, and keeps at most one notification as the active one in currentNotification.
 * handleNotification reports delivery and may show a local notification and start the app. It then
 * replaces the active alert only when the new behaviour's priority is higher than the active
 * notification's priority. A call-state listener, registered by initialize, dims the active alert
 * during calls and undims it afterwards. initialize must run before handleNotification, because
 * both handleNotification and handleSound read phoneCallListener.isCalling(). The sound callback,
 * cancelAllNotifications and removeNotification end the alert through stopCurrentNotification.
 */
package et.cqnl.cqmobile.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import et.cqnl.cqmobile.connectivity.ConnectivityConstant;
import et.cqnl.cqmobile.push.handling.NotificationHandlingBehaviour;
import et.cqnl.cqmobile.push.handling.NotificationHandlingBehaviourController;
import et.cqnl.cqmobile.util.CommunicationManager;
import et.cqnl.cqmobile.util.IPlaySoundCallback;
import et.cqnl.cqmobile.util.PhoneCallListener;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.cqmobile.util.SoundManager;
import et.cqnl.cqmobile.util.SoundOptions;
import et.cqnl.cqmobile.util.VibrationManager;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationController {

	private static final String TAG = "NotificationController";

	private static final int NOTIFICATION_STREAM_TYPE = AudioManager.STREAM_NOTIFICATION;
	/**
	 * removeNotification passes this id, with the application name as the tag, to cancel the
	 * notification the app shows.
	 */
	private static final int NOTIFICATION_DEFAULT_ID = 222;

	/**
	 * Every sound this controller plays is registered under this tag, so pause, resume and stop
	 * calls reach only these sounds.
	 */
	private static final String SOUND_MANAGER_TAG = "Notification";

	private static volatile NotificationController instance = null;

	public static synchronized NotificationController getInstance() {
	    if(instance == null)
	       instance = new NotificationController();
	    
	    return instance;
	}
	
	
	private PhoneCallListener phoneCallListener;

	/**
	 * Set only when handleNotification started a vibration or a sound, and set back to null by
	 * stopCurrentNotification; null means no alert is active.
	 */
	private volatile Notification currentNotification = null;
	private boolean initialized = false;

	private NotificationController() { }

	/**
	 * The initialized flag makes repeat calls no-ops, so the listener is registered with
	 * TelephonyManager only once.
	 */
	public synchronized void initialize() {
		if(!initialized) {
			RuntimeController.getInstance().debugLog(TAG, "Initialized");
			
			TelephonyManager telephonyManager = (TelephonyManager)RuntimeController.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

			// Ringing and an outgoing call dim the alert; an ended or missed call undims it.
			// incomingCallStarted does nothing, because dimming already began at ringing.
			phoneCallListener = new PhoneCallListener() {
				@Override
				protected void incomingCallStarted(String phoneNumber, String callerName, Date callerDateTime) { }
				@Override
				protected void incomingCallRinging(String phoneNumber, String callerName, Date callerDateTime) {
					RuntimeController.getInstance().debugLog(TAG, "Dimming notification because of an incoming call");
					dimCurrentNotification();
				}
				@Override
				protected void incomingCallEnded(String phoneNumber, String callerName, Date callStarted, Date callEnded) {
					RuntimeController.getInstance().debugLog(TAG, "Undimming notification because of an ended incoming call");
					undimCurrentNotification();
				}
				@Override
				protected void incomingCallMissed(String phoneNumber, String callerName, Date callStarted, Date missedCallHappened) {
					RuntimeController.getInstance().debugLog(TAG, "Undimming notification because of a missed call");
					undimCurrentNotification();
				}
				@Override
				protected void outgoingCallStarted(String phoneNumber, String callerName, Date callerDateTime) {
					RuntimeController.getInstance().debugLog(TAG, "Dimming notification because of an outgoing call");
					dimCurrentNotification();
				}
				@Override
				protected void outgoingCallEnded(String phoneNumber, String callerName, Date callStarted, Date callEnded) {
					RuntimeController.getInstance().debugLog(TAG, "Undimming notification because of an ended outgoing call");
					undimCurrentNotification();
				}
			};

			telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);

			initialized = true;
		}
	}

	/**
	 * Sounds are paused rather than stopped so undim can resume them. Vibration switches only when
	 * the behaviour has a dimmed pattern; otherwise the normal pattern keeps running. With no
	 * active notification nothing changes.
	 */
	public synchronized void dimCurrentNotification() {
		Notification current = currentNotification;
		if(current != null) {
			SoundManager.pauseAllSounds(SOUND_MANAGER_TAG);

			// Switch to the dimmed vibration pattern if the behaviour defines one
			NotificationHandlingBehaviour behaviour = NotificationHandlingBehaviourController.getBehaviour(current);
			long[] pattern = behaviour.getDimmedVibrationPattern();
			if(pattern != null) {
				// Stop current vibration pattern
				VibrationManager.stop("DIM_CURRENT_NOTIFICATION");
				VibrationManager.vibrate(pattern, behaviour.getVibrationPatternRepeat());
			}
		}
	}

	/**
	 * Mirrors dimCurrentNotification: sounds resume, and the normal pattern restarts from its
	 * beginning when the behaviour defines one.
	 */
	public synchronized void undimCurrentNotification() {
		Notification current = currentNotification;
		if(current != null) {
			SoundManager.resumeAllSounds(SOUND_MANAGER_TAG);

			// Switch back to the normal vibration pattern if the behaviour defines one
			NotificationHandlingBehaviour behaviour = NotificationHandlingBehaviourController.getBehaviour(current);
			long[] pattern = behaviour.getVibrationPattern();
			if(pattern != null) {
				// Stop current vibration pattern
				VibrationManager.stop("UNDIM_CURRENT_NOTIFICATION");
				VibrationManager.vibrate(pattern, behaviour.getVibrationPatternRepeat());
			}
		}
	}

	public synchronized void handleNotification(Notification notification) {
		try {
			RuntimeController.getInstance().debugLog(TAG, String.format("Handling notification: %s", notification));

			// Report notification delivery
			NotificationCommunicationController.getInstance().reportNotificationDelivery(notification.getMessageId());

			// Get the right notification handling behaviour
			NotificationHandlingBehaviour handlingBehaviour = NotificationHandlingBehaviourController.getBehaviour(notification);
			RuntimeController.getInstance().debugLog(TAG, String.format("NotificationHandlingBehaviour: %s", handlingBehaviour));

			// Display notification
			if(handlingBehaviour.getDisplayLocalNotification()) {
				RuntimeController.getInstance().debugLog(TAG, "Creating local notification");

				LocalNotificationManager.createNotification(notification, handlingBehaviour);
			}

			// Start CQMobile
			if(handlingBehaviour.getStartActivity()) {
				RuntimeController.getInstance().debugLog(TAG, "Start activity");

				handleStartActivity(notification.getMessageId());
			}
			
			// Equal priority also keeps the current notification, so a second one of the same
			// priority never interrupts the first. Read once: a stopped sound may clear it on
			// another thread meanwhile.
			Notification current = currentNotification;
			// Example: with an active priority of 2, a new behaviour priority of 2 is ignored, and
			// a priority of 3 stops the old alert and starts the new one.
			if (current != null && current.getPriority() >= handlingBehaviour.getPriority()) {
				// The notification being handled has equal or higher priority than the new one
				RuntimeController.getInstance().debugLog(TAG, "Ignoring notification because another (with higher priority) is already being handled right now");
			} else {
				// This also clears currentNotification, so if the new behaviour starts nothing, no
				// notification stays active.
				stopCurrentNotification("NEW_NOTIFICATION");

				// Get vibration info
				long[] pattern = handlingBehaviour.getVibrationPattern();
				// A notification that arrives during a call starts directly with the dimmed
				// pattern, matching what dimCurrentNotification would switch to.
				if(phoneCallListener.isCalling() && handlingBehaviour.getDimmedVibrationPattern() != null) {
					RuntimeController.getInstance().debugLog(TAG, "Setting dimmed vibration pattern");
					pattern = handlingBehaviour.getDimmedVibrationPattern();
				}

				// If neither vibration nor sound started, currentNotification stays null, so a
				// notification with nothing to stop never blocks later ones.
				boolean startedAction = false;
				if(pattern != null) {
					// Vibrate
					RuntimeController.getInstance().debugLog(TAG, "Vibrating");
					VibrationManager.vibrate(pattern, handlingBehaviour.getVibrationPatternRepeat());

					startedAction = true;
				}

				// Get sound info
				if(handlingBehaviour.getSoundResource() != null) {
					// Play sound
					IPlaySoundCallback playSoundCallback = new IPlaySoundCallback() {
						@Override
						public void onStopped() {
							// When the sound stops, the vibration is stopped as well and the
							// active notification is cleared, so later notifications of any
							// priority are handled again.
							stopCurrentNotification("SOUND_STOPPED");	
						}
					};

					RuntimeController.getInstance().debugLog(TAG, "Handling sound");
					handleSound(handlingBehaviour.getSoundResource(), handlingBehaviour.getSoundMaximumDurationInSeconds(), handlingBehaviour.getMinimumVolume(), handlingBehaviour.getSoundLoop(), playSoundCallback);

					startedAction = true;
				} else {
					RuntimeController.getInstance().debugLog(TAG, "No sound resource specified so not handling sound");
				}
				
				// Assigned only after both actions have started, so the sound callback can only
				// clear a notification that was already stored.
				if (startedAction)
					currentNotification = notification;
			}
		} catch(Exception ex) {
			// Exceptions are logged and not rethrown, so the calling service continues normally.
			RuntimeController.getInstance().errorLog(TAG, "An exception occurred while handling a notification", ex);
		}
	}

	/**
	 * Stores the message id in preferences for the app to read at startup, and launches the
	 * activity only when the app is not already in the foreground. hideApplication is true only
	 * when the screen is on and the device is unlocked.
	 */
	protected void handleStartActivity(String messageId) {
		RuntimeController runtimeController = RuntimeController.getInstance();
		Context context = runtimeController.getApplicationContext();

		// Set a key in the shared preferences
		SharedPreferences preferences = context.getSharedPreferences("CQPreferences", 0);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(ConnectivityConstant.KEY_STARTUP_MESSAGE_ID, messageId);
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();

		// Start the cqMobile app
		if(!runtimeController.isOnForeGround()) {
			boolean hideApplication = false;
			if (runtimeController.isScreenOn() && !runtimeController.isDeviceLocked()) {
				// The screen is on and the device is unlocked
				hideApplication = true;
			}

			runtimeController.startActivity(context, hideApplication);
		}
	}

	/**
	 * Options: RECREATE_MEDIAPLAYER is always set, LOOP only on request, and START_PAUSED during a
	 * call, so the sound waits for undimCurrentNotification to resume it. A null Uri plays
	 * nothing.
	 */
	private void handleSound(Uri soundUri, int maximumDurationSeconds, int minimumVolume, boolean loop, IPlaySoundCallback playSoundCallback) 
	{
		EnumSet<SoundOptions> options = EnumSet.noneOf(SoundOptions.class);
		options.add(SoundOptions.RECREATE_MEDIAPLAYER);

		if(loop) {
			options.add(SoundOptions.LOOP);
		}
		
		if(phoneCallListener.isCalling()) {
			options.add(SoundOptions.START_PAUSED);
		}
	
		if (soundUri != null) {
			SoundManager.playSound(soundUri, NOTIFICATION_STREAM_TYPE, SOUND_MANAGER_TAG, maximumDurationSeconds, options, minimumVolume, playSoundCallback);
		}
	}

	/**
	 * Stops vibration and every sound under this controller's tag, and clears currentNotification
	 * whichever notification started them. reason only labels the log entry and the
	 * VibrationManager.stop call.
	 */
	private void stopCurrentNotification(String reason) {
		RuntimeController.getInstance().debugLog(TAG, String.format("Stopping current notification handling (%s)", reason));

		// Stop vibration
		VibrationManager.stop(reason);

		// Stop all sounds started by the notification controller
		SoundManager.stopAllSounds(SOUND_MANAGER_TAG);	
		
		currentNotification = null;
	}
	
	/**
	 * Marking every stored row as handled removes them from getLatestNotifications before the
	 * active alert is stopped.
	 */
	public void cancelAllNotifications(String reason) {
		RuntimeController.getInstance().debugLog(TAG, String.format("Cancelling all notifications (%s)", reason));

		NotificationStore.getInstance().markAllNotificationsAsHandled();
		stopCurrentNotification(reason);
    }

	// Handle the notification being activated by the user.
	public void notificationActivated(Context context, CommunicationManager communicationManager) {

		// Stop sound if needed
		SoundManager.stopAllSounds(SOUND_MANAGER_TAG);
		VibrationManager.stop("NOTIFICATION_ACTIVATED");
		
		// The first entry is the unhandled notification with the highest priority, and the newest
		// among equals.
		List<Notification> notifications = NotificationStore.getInstance().getLatestNotifications();
		if (!notifications.isEmpty()) {
			try {
				SharedPreferences preferences = context.getSharedPreferences("CQPreferences", 0);
				// The preference holds the name of the script function to call; with no value
				// stored, the empty string is passed.
				String notificationActivated = preferences.getString("notificationActivated", "");
				String messageId = notifications.get(0).getMessageId();

				JSONObject notificationValues = new JSONObject();
				notificationValues.put("MessageId", messageId);
				communicationManager.sendJavascript(notificationActivated, notificationValues); 
			}
			catch (JSONException ex){
				RuntimeController.getInstance().errorLog(TAG, "An error occurred while activating a notification", ex);
			}
		}
	}
	
	/**
	 * Cancels the app's shown notification, then marks all stored notifications as handled and
	 * stops the active alert.
	 */
	public void removeNotification(Context context){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		RuntimeController runtimeController = RuntimeController.getInstance();

		// Cancel the notification shown by the app
		notificationManager.cancel(runtimeController.getApplicationName(), NOTIFICATION_DEFAULT_ID);

		// Stop any running notification handling
		cancelAllNotifications("REMOVE_NOTIFICATION");
	}
}
