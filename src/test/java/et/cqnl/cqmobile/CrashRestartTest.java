package et.cqnl.cqmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import console.Console;

import et.cqnl.cqmobile.util.CQApplication;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {

    @Test
    public void aCrashIsCountedAndTheServicesRestartFiveSecondsLater() throws Exception {
        Console console = new Console();
        console.start();
        // The handler ends the process after scheduling the restart; here that exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } catch (SecurityException exit) {
            assertEquals("exit 2", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, app.getSharedPreferences(CQApplication.class.getName(), Context.MODE_PRIVATE).getInt("crashCounter", 0));

        // Android's alarm (RTC, which Robolectric's clock does not reach by itself) performs the restart.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ScheduledAlarm restart = alarms.getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("RestartBroadcastReceiver")).findFirst().get();
        assertEquals(System.currentTimeMillis() + 5000, restart.triggerAtTime, 1000);
        alarms.fireAlarm(restart);
        console.execute("wait 0");
        assertTrue(Console.printed.contains("* service created: CQService"));
    }
}
