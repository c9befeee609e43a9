/*
 * Long-running service that, on first start, creates and registers four scheduled tasks, each a
 * broadcast receiver for its own intent action, plus screen and battery receivers. onStartCommand
 * may run many times, and the null checks make each receiver register and schedule only once.
 * onDestroy unregisters everything and clears the fields, so a later start sets it all up again.
 * Both methods are synchronized so a start and a stop cannot interleave.
 */
package et.cqnl.cqmobile.connectivity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import et.cqnl.cqmobile.LockScreenBroadcastReceiver;
import et.cqnl.cqmobile.PowerBroadcastReceiver;
import et.cqnl.cqmobile.connectivity.tasks.FCMHeartbeatTask;
import et.cqnl.cqmobile.connectivity.tasks.PurgeTask;
import et.cqnl.cqmobile.connectivity.tasks.RegisterTask;
import et.cqnl.cqmobile.connectivity.tasks.UpdateLocationSettingsTask;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.service.SubService;

public class CommonService extends SubService {

	private static final String TAG = "CommonService";

	private BroadcastReceiver lockScreenReceiver;

	private BroadcastReceiver powerReceiver;

	private UpdateLocationSettingsTask updateLocationSettingsTask;
	private FCMHeartbeatTask fcmHeartbeatTask;
	private RegisterTask registerTask;
	private PurgeTask purgeTask;

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is used only through start commands.
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {

		RuntimeController.getInstance().debugLog(TAG, "Starting CommonService.");

		if (updateLocationSettingsTask == null) {
			updateLocationSettingsTask = new UpdateLocationSettingsTask();
			// Registering for the task's own action before schedule means the receiver is already
			// listening when that action is broadcast.
			registerReceiver(updateLocationSettingsTask, new IntentFilter(updateLocationSettingsTask.getIntentAction()));
			updateLocationSettingsTask.schedule(getApplicationContext());
		}

		if (fcmHeartbeatTask == null) {
			fcmHeartbeatTask = new FCMHeartbeatTask();
			registerReceiver(fcmHeartbeatTask, new IntentFilter(fcmHeartbeatTask.getIntentAction()));
			fcmHeartbeatTask.schedule(getApplicationContext());
		}

		if (registerTask == null) {
			registerTask = new RegisterTask();
			registerReceiver(registerTask, new IntentFilter(registerTask.getIntentAction()));
			registerTask.schedule(getApplicationContext());
		}

		if (purgeTask == null) {
			purgeTask = new PurgeTask();
			registerReceiver(purgeTask, new IntentFilter(purgeTask.getIntentAction()));
			purgeTask.schedule(getApplicationContext());
		}

		// Screen on and screen off broadcasts reach only receivers registered at runtime, as here.
		if (lockScreenReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			lockScreenReceiver = new LockScreenBroadcastReceiver();
			registerReceiver(lockScreenReceiver, filter);
		}

		if (powerReceiver == null) {
			powerReceiver = new PowerBroadcastReceiver();
			// Battery changed is a sticky broadcast, so the receiver gets the current battery
			// state as soon as it is registered.
			registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

	@Override
	public synchronized void onDestroy()
	{
		RuntimeController.getInstance().debugLog(TAG, "CommonService stopping");

		// Kill receivers
		if (lockScreenReceiver != null) {
			unregisterReceiver(lockScreenReceiver);
			lockScreenReceiver = null;
		}

		if (powerReceiver != null) {
			unregisterReceiver(powerReceiver);
			powerReceiver = null;
		}

		if (updateLocationSettingsTask != null) {
			unregisterReceiver(updateLocationSettingsTask);
			updateLocationSettingsTask = null;
		}

		if (fcmHeartbeatTask != null) {
			unregisterReceiver(fcmHeartbeatTask);
			fcmHeartbeatTask = null;
		}

		if (registerTask != null) {
			unregisterReceiver(registerTask);
			registerTask = null;
		}

		if (purgeTask != null) {
			unregisterReceiver(purgeTask);
			purgeTask = null;
		}

		RuntimeController.getInstance().debugLog(TAG, "CommonService stopped");
	}
}
