/*
 * Shared push constants; the notification id is used when posting local notifications.
 */
package et.cqnl.cqmobile.push;

public class NotificationConstant {
    public static String SYSTEM_PUSH_CONTENT = "99999999-9999-9999-9999-999999999999";
    public static int DEFAULT_NOTIFICATION_ID = 222;
}
