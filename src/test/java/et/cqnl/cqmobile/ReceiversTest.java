/*
 * Checks two broadcast receivers end to end. With a handler url and application name stored, a
 * boot broadcast starts the service, which registers the app with the local server exactly once.
 * Then, with storage permission granted and logging turned on, a battery broadcast writes its
 * level into the log file on external storage.
 */
package et.cqnl.cqmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import console.Console;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void bootStartsTheServicesAndRegistersThenTheBatteryLevelIsLogged() throws Exception {
        PlatformServer server = new PlatformServer();
        Console console = new Console();
        console.start();
        // Stored before the boot broadcast, so the service it starts knows where to send its
        // registration.
        RuntimeEnvironment.getApplication().getSharedPreferences("CQPreferences", Context.MODE_PRIVATE).edit().putString("handlerUrl", server.handlerUrl).putString("applicationName", "Demo").apply();
        console.execute("broadcast android.intent.action.BOOT_COMPLETED");
        // Gives the service a second for its request to reach the server before the count is
        // checked.
        console.execute("wait 1");
        assertTrue(Console.printed.contains("* service created: CQService"));
        assertEquals(1, server.count("RegisterMobileApp"));

        console.execute("permissions grant android.permission.WRITE_EXTERNAL_STORAGE");
        console.execute("CQMobilePlugin updateLogging [true, false]");
        console.execute("broadcast android.intent.action.BATTERY_CHANGED level=80");
        // The log file is read from this path under external storage, which is why the write
        // permission is granted first.
        File log = new File(Environment.getExternalStorageDirectory(), "CQMobile/Logs/CQ-Alert-/CQ-Alert-.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Battery level: 80%"));
    }
}
