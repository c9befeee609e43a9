/*
 * Listens for user-present, screen-off and screen-on broadcasts and cancels all notifications
 * through NotificationController, passing a reason string for each. Screen-on cancels only when
 * the device is unlocked, and any other action is ignored.
 */
package et.cqnl.cqmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import et.cqnl.cqmobile.push.NotificationController;
import et.cqnl.cqmobile.util.RuntimeController;

public class LockScreenBroadcastReceiver extends BroadcastReceiver
{
  private static final String TAG = "LockScreenBroadCast";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    switch (intent.getAction())
    {
      case Intent.ACTION_USER_PRESENT:
        RuntimeController.getInstance().debugLog(TAG, "Handle user present");
        handleUserPresent();
        break;
      case Intent.ACTION_SCREEN_OFF:
        RuntimeController.getInstance().debugLog(TAG, "Handle screen off");
        handleScreenOff();
        break;
      case Intent.ACTION_SCREEN_ON:
        RuntimeController.getInstance().debugLog(TAG, "Handle screen on");
        handleScreenOn();
        break;
    }
  }

  /**
   * The handlers are synchronized on this receiver instance, so cancellations triggered through it
   * never overlap.
   */
  private synchronized void handleScreenOff()
  {
    NotificationController.getInstance().cancelAllNotifications("SCREEN_OFF");
  }

  private synchronized void handleScreenOn()
  {
    // Notifications are only cancelled when the screen turns on with the device unlocked.
    if (!RuntimeController.getInstance().isDeviceLocked())
    {
      NotificationController.getInstance().cancelAllNotifications("SCREEN_ON_UNLOCKED_DEVICE");
    }

  }

  private synchronized void handleUserPresent()
  {
    NotificationController.getInstance().cancelAllNotifications("USER_PRESENT");
  }
}
