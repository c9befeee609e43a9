/*
 * Builds a NotificationHandlingBehaviour for an incoming notification. getBehaviour first sends
 * messages that contain the system push-test marker to a silent behaviour, and otherwise picks a
 * low, normal or high profile by the notification's type. Each profile sets the priority as the
 * type's ordinal, whether an activity is started, a sound Uri from getSoundUri, LED colour and
 * timing, and vibration patterns built from the shared duration constants. getSoundUri reads the
 * application context from RuntimeController, so that controller must be ready before any
 * behaviour is requested. Every call returns a new behaviour object.
 */
package et.cqnl.cqmobile.push.handling;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.push.Notification;
import et.cqnl.cqmobile.push.NotificationConstant;
import et.cqnl.cqmobile.push.NotificationType;
import et.cqnl.cqmobile.util.ResourceTools;
import et.cqnl.cqmobile.util.RuntimeController;

@SuppressWarnings("SpellCheckingInspection")
public class NotificationHandlingBehaviourController
{
    //##################################################
    // Constants
    //##################################################
    private static long VIBRATE_LONG = 2000;
    /**
     * Each pattern below starts with 0 and then alternates a vibrate constant with a wait
     * constant, so swapping a constant changes every profile that uses it.
     */
    private static long VIBRATE_SHORT = 200;
    private static long VIBRATE_WAIT_LONG = 10000;
    private static long VIBRATE_WAIT_SHORT = 300;
    private static long VIBRATE_WAIT_VERY_SHORT = 200;

         
    //##################################################
    // Methods
    //##################################################
    /**
     * Returns the notification handling behaviour for the priority type of the notification.
     * @param notification the notification to get the notification handling behaviour for.
     * @return the notification handling for the notification type.
     */
    @SuppressWarnings("ConstantConditions")
    public static NotificationHandlingBehaviour getBehaviour(final Notification notification)
    {
        // Rejected before anything else, because the very next step reads the message.
        if (notification == null)
        {
            throw new IllegalArgumentException("notification is null");
        }

        // The push-test check runs before the type switch, so a test message of any type, even
        // high, gets the silent behaviour.
        if (notification.getMessage().contains(NotificationConstant.SYSTEM_PUSH_CONTENT))
        {
            return getPushTestBehaviour(notification);
        }

        // A null type makes the enum switch throw NullPointerException; any value other than low,
        // normal or high reaches the default branch and is rejected.
        switch(notification.getType())
        {
            case low: return getLowPriorityBehaviour(notification);
            case normal: return getNormalPriorityBehaviour(notification);
            case high: return getHighPriorityBehaviour(notification);
            default: throw new IllegalArgumentException(String.format("unsupported notification type: %s", notification.getType()));
        }
    }

    /**
     * @param notification the notification to generate the behaviour for
     * @return returns the notification behaviour for the system test message
     */
    private static NotificationHandlingBehaviour getPushTestBehaviour(final Notification notification)
    {
        final NotificationHandlingBehaviour behaviour = new NotificationHandlingBehaviour();
        // Only these two fields are set, so the rest keep a new behaviour's defaults: no sound,
        // LED or vibration, maximum duration -1 and repeat 1.
        behaviour.setDisplayLocalNotification(false);
        behaviour.setPriority(NotificationType.low.ordinal());
        return behaviour;
    }

    /**
     * @param notification the notification to generate the behaviour for
     * @return returns a low priority notification behaviour.
     */
    private static NotificationHandlingBehaviour getLowPriorityBehaviour(final Notification notification)
    {
        final NotificationHandlingBehaviour behaviour = new NotificationHandlingBehaviour();
        behaviour.setPriority(NotificationType.low.ordinal());
        behaviour.setStartActivity(false);
        // Passing null takes getSoundUri's no-name branch, so low priority ignores the
        // notification's own sound: the system default in the background, the bundled lowprio
        // sound in the foreground.
        behaviour.setSoundResource(getSoundUri(null));
        behaviour.setMinimumVolume(0);
        behaviour.setSoundLoop(false);
        final LedInfo ledInfo = new LedInfo();
        // Green LED, on 500 and off 200.
        ledInfo.setColor(Color.argb(0, 0, 255, 0));
        ledInfo.setOn(500);
        ledInfo.setOff(200);
        behaviour.setLedInfo(ledInfo);
        // No vibration for low priority; the dimmed pattern stays null and the repeat stays at its
        // default of 1.
        behaviour.setVibrationPattern(null);
        return behaviour;
    }

    /**
     * @param notification the notification to generate the behaviour for
     * @return returns a normal priority notification behaviour.
     */
    private static NotificationHandlingBehaviour getNormalPriorityBehaviour(final Notification notification)
    {
        final NotificationHandlingBehaviour behaviour = new NotificationHandlingBehaviour();
        behaviour.setPriority(NotificationType.normal.ordinal());
        behaviour.setStartActivity(true);
        behaviour.setSoundResource(getSoundUri(notification.getSound()));
        // Normal gets 45 seconds, high gets 54; low keeps the default of -1.
        behaviour.setSoundMaximumDurationInSeconds(45);
        behaviour.setMinimumVolume(notification.getMinimumVolume());
        behaviour.setSoundLoop(false);
        final LedInfo ledInfo = new LedInfo();
        ledInfo.setColor(Color.argb(0, 250, 206, 10));
        ledInfo.setOn(500);
        ledInfo.setOff(500);
        behaviour.setLedInfo(ledInfo);
        // Both normal and high use 10 here, replacing the default of 1.
        behaviour.setVibrationPatternRepeat(10);
        // One pass: buzzes 2000+200+200+2000+200+200 = 4800 plus six waits of 300 = 1800, which
        // with the leading 0 gives 6600 in total.
        behaviour.setVibrationPattern(new long[]
                {
                        0,
                        VIBRATE_LONG,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_LONG,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                });
        // Three 200 buzzes, each followed by a 10000 wait: 600 + 30000 = 30600 per pass, far
        // sparser than the main pattern.
        behaviour.setDimmedVibrationPattern(new long[]
        {
                    0,
                    VIBRATE_SHORT,
                    VIBRATE_WAIT_LONG,
                    VIBRATE_SHORT,
                    VIBRATE_WAIT_LONG,
                    VIBRATE_SHORT,
                    VIBRATE_WAIT_LONG,
        });
        return behaviour;
    }

    /**
     * @param notification the notification to generate the behaviour for
     * @return returns a high priority notification behaviour.
     */
    private static NotificationHandlingBehaviour getHighPriorityBehaviour(final Notification notification)
    {
        final NotificationHandlingBehaviour behaviour = new NotificationHandlingBehaviour();
        behaviour.setPriority(NotificationType.high.ordinal());
        behaviour.setStartActivity(true);
        behaviour.setSoundResource(getSoundUri(notification.getSound()));
        behaviour.setSoundMaximumDurationInSeconds(54);
        behaviour.setMinimumVolume(notification.getMinimumVolume());
        behaviour.setSoundLoop(false);
        final LedInfo ledInfo = new LedInfo();
        ledInfo.setColor(Color.argb(0, 255, 0, 0));
        ledInfo.setOn(200);
        ledInfo.setOff(200);
        behaviour.setLedInfo(ledInfo);
        behaviour.setVibrationPatternRepeat(10);
        // One pass: three short, three long, three short buzzes (600 + 6000 + 600 = 7200) plus
        // nine waits of 300 (2700) = 9900.
        behaviour.setVibrationPattern(new long[]
                {
                        0,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_LONG,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_LONG,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_LONG,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                        VIBRATE_SHORT,
                        VIBRATE_WAIT_SHORT,
                });
        // Three double buzzes 200 apart, each pair followed by a 10000 wait: 6×200 + 3×200 +
        // 3×10000 = 31800 per pass.
        behaviour.setDimmedVibrationPattern(new long[]
        {
                    0,
                    VIBRATE_SHORT,
                    VIBRATE_WAIT_VERY_SHORT,
                    VIBRATE_SHORT,
                    VIBRATE_WAIT_LONG,
                    VIBRATE_SHORT,
                    VIBRATE_WAIT_VERY_SHORT,
                    VIBRATE_SHORT,
                    VIBRATE_WAIT_LONG,
                    VIBRATE_SHORT,
                    VIBRATE_WAIT_VERY_SHORT,
                    VIBRATE_SHORT,
                    VIBRATE_WAIT_LONG,
        });
        return behaviour;
    }

    /**
     * Returns the Uri associated with the name.
     * @param soundName the name to turn into a Uri.
     * @return the Uri associated with the name.
     */
    private static Uri getSoundUri(final String soundName)
    {
        final Uri uri;
        // The context comes from RuntimeController; it is needed to look up raw resources by name
        // in this app's package.
        final Context ctx = RuntimeController.getInstance().getApplicationContext();

        //##################################################
        // Checks if there is a soundName.
        // Gets the resource identifier to verify if a sound file was included in te update that matches the received name.
        //##################################################
        if (soundName != null)
        {
            // Android raw resource names are lowercase, so a name such as "Alarm" is looked up as
            // "alarm".
            final String lower = soundName.toLowerCase();
            final int resource = ctx.getResources().getIdentifier(lower, "raw", ctx.getPackageName());
            // getIdentifier returns 0 when no raw resource has that name, so an unknown sound
            // falls back to lowprio rather than failing.
            uri = ResourceTools.getUri(resource != 0 ? resource : R.raw.lowprio);
        }
        else
        {
            // No name given: in the background the system default notification sound is used, and
            // in the foreground the bundled lowprio sound is used.
            uri = !RuntimeController.getInstance().isOnForeGround()
                    ? Settings.System.DEFAULT_NOTIFICATION_URI
                    : ResourceTools.getUri(R.raw.lowprio);
        }
        return uri;
    }
}
