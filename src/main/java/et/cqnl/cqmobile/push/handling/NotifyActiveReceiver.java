package et.cqnl.cqmobile.push.handling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import et.cqnl.cqmobile.CQPushPlugin.CQPushPlugin;
import et.cqnl.cqmobile.push.NotificationController;
import et.cqnl.cqmobile.push.NotificationStore;
import et.cqnl.cqmobile.util.CommunicationManager;
import et.cqnl.cqmobile.util.RuntimeController;

/**
 * Handles the user activating a notification: it reloads the main activity, informs the plugin,
 * then clears notifications.
 */
public class NotifyActiveReceiver extends BroadcastReceiver
{
    //##################################################
    // Constants
    //##################################################
    public static final String TAG = "NotifyActiveReceiver";

    //##################################################
    // Methods
    //##################################################
    /**
     * Is executed when the user activates a notification.
     * @param context the context of the application.
     * @param intent the intent for the activity.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String pushCallback = null;

        // Extras only decide whether the callback is read. It comes from shared preferences, not
        // from the intent.
        final Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            //##################################################
            // Gets data from preferences.
            //##################################################
            final SharedPreferences settings = RuntimeController.getInstance().getApplicationContext()
                    .getSharedPreferences("CQPreferences", Context.MODE_PRIVATE);
            // This is an empty string when nothing was stored. It stays null when the intent had
            // no extras.
            pushCallback = settings.getString("notificationActivated", "");

            RuntimeController.getInstance().infoLog(TAG, String.format("Notification Callback: %s", pushCallback));
        }

        // The reload happens even when pushCallback is null.
        RuntimeController.getInstance().forceMainActivityReload(context, null, pushCallback);

        // The web view is only addressed while the plugin is active.
        if (CQPushPlugin.isActive())
        {
            NotificationController.getInstance().notificationActivated(context, CommunicationManager.getManager(CQPushPlugin.cordovaWebView));
        }

        // Cleanup runs last, after the reload and the plugin callback.
        cancelNotification(context);
    }

    /**
     * When some event occurs on a notification (it's wiped away,  user activates it), we need to clean up the unread notifications.
     * @param context the context of the application.
     */
    private void cancelNotification(final Context context)
    {
        // Removes the shown notification before marking every stored one as handled.
        NotificationController.getInstance().removeNotification(context);
        NotificationStore.getInstance().markAllNotificationsAsHandled();
    }
}
