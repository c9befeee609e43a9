/*
 * The phone's notification shade, in the host: each notification the app posts or cancels is
 * printed with what the user sees of it (title, text, the inbox lines and their count, the number,
 * the priority). Registered for Robolectric in robolectric.properties.
 */
package console;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class PhoneNotifications extends ShadowNotificationManager {

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        super.notify(tag, id, notification);
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        Console.print(String.format("* notification posted: %s/%d \"%s\" \"%s\"%s number=%d priority=%d", tag, id,
                notification.extras.getCharSequence(Notification.EXTRA_TITLE), notification.extras.getCharSequence(Notification.EXTRA_TEXT),
                lines == null ? "" : " inbox \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG) + "\" " + Arrays.toString(lines),
                notification.number, notification.priority));
    }

    @Implementation
    @Override
    protected void cancel(String tag, int id) {
        super.cancel(tag, id);
        Console.print("* notification cancelled: " + tag + "/" + id);
    }
}
