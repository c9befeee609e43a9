/*
 * Handles an alarm broadcast by reloading the main activity with any "pushBundle" extra marked as
 * a background delivery, then clearing the notifications.
 */
package et.cqnl.cqmobile.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import et.cqnl.cqmobile.push.NotificationController;
import et.cqnl.cqmobile.util.RuntimeController;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		RuntimeController.getInstance().infoLog(TAG, String.format("Starting %s", RuntimeController.getInstance().getApplicationName()));

		Bundle extras = intent.getExtras();

		Bundle pushBundle = null;

		// With no extras the bundle stays null. With extras, a missing nested bundle is replaced
		// by an empty one so the foreground flag can still be set.
		if (extras != null) {
			pushBundle = extras.getBundle("pushBundle");

			if (pushBundle == null) {
				pushBundle = new Bundle();
			}

			pushBundle.putBoolean("foreground", false);
		}

		RuntimeController.getInstance().forceMainActivityReload(context, pushBundle, null);

		// Clear all notifications
		NotificationController.getInstance().cancelAllNotifications("ALARM_RECEIVER");
	}
}
