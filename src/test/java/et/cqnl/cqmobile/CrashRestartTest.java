/*
 * Hands a crash to the default uncaught exception handler and checks three things: the crash is
 * counted in CQApplication's shared preferences, the process exit uses status 2, and CQService
 * comes back five seconds later through Android's alarm. A security manager turns that exit into a
 * SecurityException so the JVM keeps running.
 */
package et.cqnl.cqmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import console.Console;

import et.cqnl.cqmobile.util.CQApplication;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {

    @Test
    public void aCrashIsCountedAndTheServicesRestartFiveSecondsLater() throws Exception {
        Console console = new Console();
        console.start();
        // The handler ends the process after scheduling the restart; here that exit is refused.
        System.setSecurityManager(new SecurityManager() {
            // Leaving checkPermission empty refuses only the exit and lets everything else the
            // handler does go through.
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
            // Removed in finally so that later code runs without the exit block, even when the
            // handler never exits.
            System.setSecurityManager(null);
        }
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, app.getSharedPreferences(CQApplication.class.getName(), Context.MODE_PRIVATE).getInt("crashCounter", 0));

        // Android's alarm performs the restart five seconds later.
        console.execute("wait 4");
        assertFalse(Console.printed.contains("* service created: CQService"));
        console.execute("wait 2");
        assertTrue(Console.printed.contains("* service created: CQService"));
    }
}
