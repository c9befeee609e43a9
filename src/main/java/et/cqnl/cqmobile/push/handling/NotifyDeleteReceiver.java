/*
 * Handles the broadcast sent when a notification is dismissed by asking NotificationController to
 * cancel all notifications, passing the string NOTIFY_DELETE; the intent is never read.
 */
package et.cqnl.cqmobile.push.handling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import et.cqnl.cqmobile.push.NotificationController;

/**
 * Unlike NotifyActiveReceiver, it neither reloads the main activity nor marks stored notifications
 * as handled.
 */
public class NotifyDeleteReceiver extends BroadcastReceiver
{
    //##################################################
    // Methods
    //##################################################
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        //##################################################
        // Cancel all notifications
        //##################################################
        NotificationController.getInstance().cancelAllNotifications("NOTIFY_DELETE");
    }
}
