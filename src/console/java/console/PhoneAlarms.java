/*
 * The phone's alarm clock, in the host: Robolectric's AlarmManager shadow takes every trigger time
 * as elapsed realtime, so an RTC alarm (a wall-clock time) is moved onto that clock here and goes
 * off after the same delay as on a phone, also when the console's wait fast-forwards. Registered
 * for Robolectric in robolectric.properties.
 */
package console;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

@Implements(AlarmManager.class)
public class PhoneAlarms extends ShadowAlarmManager {

    @Implementation
    @Override
    protected void set(int type, long triggerAtTime, PendingIntent operation) {
        super.set(type, elapsed(type, triggerAtTime), operation);
    }

    @Implementation
    @Override
    protected void setExact(int type, long triggerAtTime, PendingIntent operation) {
        super.setExact(type, elapsed(type, triggerAtTime), operation);
    }

    private static long elapsed(int type, long triggerAtTime) {
        boolean wallClock = type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP;
        return wallClock ? triggerAtTime - System.currentTimeMillis() + SystemClock.elapsedRealtime() : triggerAtTime;
    }
}
