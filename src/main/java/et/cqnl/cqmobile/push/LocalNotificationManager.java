/*
 * Shows push messages as a single Android notification. createNotification logs the message into
 * the notification store, then builds a notification whose expanded inbox view lists the latest
 * stored messages. Priority comes from the message type and optional lights from the handling
 * behaviour. A tap broadcasts to NotifyActiveReceiver and a dismissal to NotifyDeleteReceiver.
 * Every call posts under the same tag and id, so a new message replaces the previous notification
 * rather than adding another.
 */
package et.cqnl.cqmobile.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.push.handling.LedInfo;
import et.cqnl.cqmobile.push.handling.NotificationHandlingBehaviour;
import et.cqnl.cqmobile.push.handling.NotifyActiveReceiver;
import et.cqnl.cqmobile.push.handling.NotifyDeleteReceiver;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.translation.TranslationController;

import java.util.List;

public class LocalNotificationManager {

    public static void createNotification(et.cqnl.cqmobile.push.Notification notification, NotificationHandlingBehaviour behaviour) {
        NotificationManager notificationManager = (NotificationManager) RuntimeController.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Logged before building, so the latest-notifications list read while building can already
        // include this message.
        NotificationStore.getInstance().logMessage(notification);
        android.app.Notification nativeNotification = buildNotification(notification, behaviour);

        //Toggle the default sound flag
        nativeNotification.defaults ^= android.app.Notification.DEFAULT_SOUND;
        // The tag is the application name and the id is the fixed constant; Android replaces a
        // notification posted again with the same tag and id.
        notificationManager.notify(RuntimeController.getInstance().getApplicationName(), NotificationConstant.DEFAULT_NOTIFICATION_ID, nativeNotification);
    }

    private static android.app.Notification buildNotification(et.cqnl.cqmobile.push.Notification notification, NotificationHandlingBehaviour handlingBehaviour) {
        NotificationCompat.Builder builder = createNotificationBuilder(notification, handlingBehaviour);

        builder.setContentIntent(createActivateIntent(notification.getMessageId()));

        // Only the low type gets default priority; every other type gets maximum priority.
        builder.setPriority(notification.getType() == NotificationType.low ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MAX);

        LedInfo ledInfo = handlingBehaviour.getLedInfo();

        // Lights are set only when the behaviour supplies LED info; the colour and the on and off
        // times come straight from it.
        if (ledInfo != null) {
            builder.setLights(ledInfo.getColor(), ledInfo.getOn(), ledInfo.getOff());
        }

        return builder.build();
    }

    private static NotificationCompat.Builder createNotificationBuilder(et.cqnl.cqmobile.push.Notification notification, NotificationHandlingBehaviour handlingBehaviour) {
        NotificationCompat.Builder builder = createAdvancedNotificationBuilder(notification);
        builder.setDefaults(17);
        builder.setSound(null);

        if (handlingBehaviour.getVibrationPattern() != null) {
            builder.setVibrate(new long[0]);
        }

        return builder;
    }

    private static NotificationCompat.Builder createAdvancedNotificationBuilder(et.cqnl.cqmobile.push.Notification notification) {
        Context applicationContext = RuntimeController.getInstance().getApplicationContext();
        List<et.cqnl.cqmobile.push.Notification> notificationList = NotificationStore.getInstance().getLatestNotifications();

        // On Android 8 and later the notification shows only if this channel id matches a channel
        // registered with the system.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(applicationContext, "et.cqnl.cqmobile.notification.fcm")
                .setSmallIcon(R.drawable.icon) //small icon is visible in top bar
                .setContentText(notification.getMessage())
                .setTicker(notification.getMessage())
                .setContentTitle(RuntimeController.getInstance().getApplicationName()) //this value is visible in notification panel
                .setOnlyAlertOnce(true) //make sound, vibrate, or lights notification only happen the first time
                .setWhen(java.lang.System.currentTimeMillis())
                .setDeleteIntent(createDeleteIntent());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(notificationBuilder);

        // The title is the SingleMessage text when exactly one message is stored; otherwise it is
        // NrOfMessages with {0} replaced by the count, for example 3.
        if(notificationList.size() == 1) {
            inboxStyle.setBigContentTitle(TranslationController.getInstance().translate("SingleMessage"));
        } else {
            inboxStyle.setBigContentTitle(TranslationController.getInstance().translate("NrOfMessages").replace("{0}", String.valueOf(notificationList.size())));
        }

        // nrLines counts the next line to add. After the 11th line it reaches 12 and the loop
        // stops, so at most 11 lines are shown. Example: 15 stored messages give 11 lines and a
        // number of 11.
        int nrLines = 1;
        for(et.cqnl.cqmobile.push.Notification storedNotification : notificationList) {

            inboxStyle.addLine(storedNotification.getMessage());
            notificationBuilder.setNumber(nrLines <= 0 ? 0 : nrLines);
            nrLines++;

            if(nrLines >= 12)
                break;
        }
        notificationBuilder.setStyle(inboxStyle);

        return notificationBuilder;
    }

    private static PendingIntent createDeleteIntent() {
        Context applicationContext = RuntimeController.getInstance().getApplicationContext();
        Intent notifyDeleteIntent = new Intent(applicationContext, NotifyDeleteReceiver.class);
        // Uses request code 0 and no flags; it is told apart from the activate intent by its
        // target receiver.
        return PendingIntent.getBroadcast(applicationContext, 0, notifyDeleteIntent, 0);
    }

    private static PendingIntent createActivateIntent(String messageId) {
        Context applicationContext = RuntimeController.getInstance().getApplicationContext();
        Intent notifyActiveIntent = new Intent(applicationContext, NotifyActiveReceiver.class);
        notifyActiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The messageId lets the receiver tell which message was opened. FLAG_UPDATE_CURRENT puts
        // it into the pending intent an earlier notification left.
        notifyActiveIntent.putExtra("messageId", messageId);
        return PendingIntent.getBroadcast(applicationContext, 0, notifyActiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
