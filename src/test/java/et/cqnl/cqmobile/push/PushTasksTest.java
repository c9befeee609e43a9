/*
 * Checks that an hour of main-looper time runs the periodic tasks the expected number of times,
 * shown by their broadcasts and by four more RegisterMobileApp requests. It also checks that the
 * purge removes only stored notifications older than thirty days. Rows go straight into the
 * notification table, with their age offset kept in the message column.
 */
package et.cqnl.cqmobile.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import console.Console;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTasksTest {

    @Test
    public void anHourOfTheCommonTasksRegistersSendsHeartbeatsAndPurgesWhatIsOlderThanThirtyDays() throws Exception {
        PlatformFake platform = new PlatformFake();
        Console console = new Console();
        console.start();
        console.execute(platform.configuration());
        PlatformFake.await(console, () -> platform.count("\"cmd\":\"RegisterMobileApp\"") == 1);
        SQLiteDatabase db = NotificationStore.getInstance().getWritableDatabase();
        for (String age : new String[] {"-31 days", "-29 days", "-30 days", "-29 days"}) {
            // The added minute puts the "-30 days" row just inside thirty days, so it must
            // survive; only the "-31 days" row is older.
            db.execSQL("INSERT INTO notification (message, handled, priority, type, deliverTime) VALUES (?, 1, 0, 'low', datetime('now', ?, '+1 minute'))", new Object[] {age, age});
        }
        db.close();

        int before = Console.printed.size();
        // idleFor moves the main looper's clock on by an hour and runs the tasks due in it; the
        // short console wait then lets their work on other threads go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        console.execute("wait 0.1");
        PlatformFake.await(console, () -> platform.count("\"cmd\":\"RegisterMobileApp\"") == 1 + 4);
        for (String[] task : new String[][] {{"12", "et.cqnl.cqnetmobile.location.updatelocationsettings"}, {"4", "com.google.android.intent.action.MCS_HEARTBEAT"},
                {"4", "com.google.android.intent.action.GTALK_HEARTBEAT"}, {"1", "et.cqnl.cqnetmobile.connectivity.tasks.PurgeTask"}}) {
            // Within the hour: 12 location updates, 4 of each heartbeat and 1 purge.
            assertEquals(task[1], Long.parseLong(task[0]), PlatformFake.since(before).stream().filter(line -> line.equals("* broadcast: " + task[1])).count());
        }

        db = NotificationStore.getInstance().getReadableDatabase();
        try (Cursor left = db.rawQuery("SELECT message FROM notification ORDER BY message", null)) {
            StringBuilder messages = new StringBuilder();
            while (left.moveToNext()) {
                messages.append(left.getString(0)).append(';');
            }
            // The three rows that are left, sorted as text.
            assertEquals("-29 days;-29 days;-30 days;", messages.toString());
        }
    }
}
