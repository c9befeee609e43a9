/*
 * Creates and deletes the app's two notification channels on Android O and later; earlier versions
 * have no channels, so both methods return at once. CQService calls create on each start and
 * destroy when it is destroyed, and it posts its foreground notification on the drawer channel.
 */
package et.cqnl.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.util.RuntimeController;

public class NotificationChannels {

    public final static String FCM_NOTIFICATIONCHANNEL_ID = "et.cqnl.cqmobile.notification.fcm";
    public final static String NOTIFICATIONDRAWER_NOTIFICATIONCHANNEL_ID = "et.cqnl.cqmobile.notification.drawer";

    public static void create() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final Context context = RuntimeController.getInstance().getApplicationContext();
        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        final String appName = RuntimeController.getInstance().getApplicationName();

        // subscription notification channel
        final String subscriptionName = RuntimeController.getInstance().getStringResource(R.string.pushnotification_channelname);
        final String subscriptionDescription = RuntimeController.getInstance().getStringResource(R.string.pushnotification_channeldescription);
        // The visible name is the application name, a space, and the channel name taken from
        // resources.
        final NotificationChannel subscriptionNotificationChannel = new NotificationChannel(FCM_NOTIFICATIONCHANNEL_ID, String.format("%s %s", appName, subscriptionName), NotificationManager.IMPORTANCE_DEFAULT);
        subscriptionNotificationChannel.setDescription(subscriptionDescription);
        // Creating a channel whose ID already exists only updates its name and description, so
        // calling create on every service start adds no duplicates.
        notificationManager.createNotificationChannel(subscriptionNotificationChannel);

        // activity notification channel
        final String activityChannelName = RuntimeController.getInstance().getStringResource(R.string.activitynotification_channelname);
        final String activityDescription = RuntimeController.getInstance().getStringResource(R.string.activitynotification_channeldescription);
        // Low importance makes the ongoing service notification silent, unlike the
        // default-importance subscription channel.
        final NotificationChannel activityNotificationChannel = new NotificationChannel(NOTIFICATIONDRAWER_NOTIFICATIONCHANNEL_ID, String.format("%s %s", appName, activityChannelName), NotificationManager.IMPORTANCE_LOW);
        activityNotificationChannel.setDescription(activityDescription);
        notificationManager.createNotificationChannel(activityNotificationChannel);
    }

    public static void destroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final Context context = RuntimeController.getInstance().getApplicationContext();
        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Deleting a channel also removes the notifications posted on it; these IDs must match the
        // ones used in create.
        notificationManager.deleteNotificationChannel(FCM_NOTIFICATIONCHANNEL_ID);
        notificationManager.deleteNotificationChannel(NOTIFICATIONDRAWER_NOTIFICATIONCHANNEL_ID);
    }
}
