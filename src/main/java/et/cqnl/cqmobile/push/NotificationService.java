/*
 * Background service that passes push notifications to the controller. A start intent with the
 * HandleNotification action is turned into a Notification and handed to
 * NotificationController.handleNotification. Any other action, or a null intent, only produces log
 * entries. Binding is not supported.
 */
package et.cqnl.cqmobile.push;

import android.content.Intent;
import android.os.IBinder;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.service.SubService;

public class NotificationService extends SubService {

	private final static String TAG = "NotificationService";

	public static final String HANDLE_NOTIFICATION_ACTION = "HandleNotification";

	@Override
	public void onCreate()
	{
		RuntimeController.getInstance().debugLog(TAG, "Creating Notification Service");
	}

	@Override
	public void onDestroy()
	{
		RuntimeController.getInstance().debugLog(TAG, "Destroying Notification Service");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		RuntimeController.getInstance().debugLog(TAG, "Starting Notification Service");

		// The system can restart a sticky service with a null intent, so the action is read only
		// when an intent is present.
		String action = (intent != null ? intent.getAction() : null);

		if (action != null && action.equals(HANDLE_NOTIFICATION_ACTION)) {
			handleNotificationIntent(intent);
		}

		RuntimeController.getInstance().debugLog(TAG, "Started Notification Service");

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private void handleNotificationIntent(Intent intent) {
		RuntimeController.getInstance().debugLog(TAG, "Handle notification intent received");

		NotificationController controller = NotificationController.getInstance();

		Notification notification = new Notification(intent);
		controller.handleNotification(notification);
	}
}
