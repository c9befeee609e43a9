/*
 * Drives the logging calls of CQMobilePlugin through the Console. Sending logs fails before
 * logging has started. Once updateLogging starts it, lines reach CQ-Alert-.log under external
 * storage, and sendLoggingFiles offers a zip holding that file through a share chooser. A second
 * updateLogging with its second argument true removes an older file and the zip and wipes the
 * current log. With the log folder deleted, sendLoggingFiles reports that no zip could be made.
 */
package et.cqnl.cqmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import console.Console;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void logLinesReachTheFileWhichIsSentAsZipAndCleared() throws Exception {
        Console console = new Console();
        console.start();
        console.execute("CQMobilePlugin sendLoggingFiles []");
        assertTrue(Console.printed.contains("< CQMobilePlugin1 ERROR \"Tried to send log files but no logging was started\" keepCallback=false"));

        // The storage permission is granted before logging is turned on so that the log can be
        // written under external storage.
        console.execute("permissions grant android.permission.WRITE_EXTERNAL_STORAGE");
        console.execute("CQMobilePlugin updateLogging [true, false]");
        File logDirectory = new File(Environment.getExternalStorageDirectory(), "CQMobile/Logs/CQ-Alert-");
        File log = new File(logDirectory, "CQ-Alert-.log");
        // A line naming RuntimeController is already in the file, which shows lines are written
        // right after logging starts.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("RuntimeController"));

        console.execute("CQMobilePlugin sendLoggingFiles []");
        String chooser = Console.printed.stream().filter(line -> line.startsWith("* activity started: android.intent.action.CHOOSER")).findFirst().get();
        assertTrue(chooser.contains("{android.intent.action.SEND type=application/octet-stream"));
        String zip = chooser.replaceAll(".*android.intent.extra.STREAM=file://(\\S+\\.zip).*", "$1");
        try (ZipFile entries = new ZipFile(zip)) {
            assertTrue(entries.getEntry("CQ-Alert-.log") != null);
        }

        // clearLogs deletes the zips and the older files, and wipes the current one.
        File older = new File(logDirectory, "CQ-Alert-.log.1");
        // An older sibling file is planted so that its deletion can be checked.
        Files.write(older.toPath(), "older".getBytes());
        console.execute("CQMobilePlugin updateLogging [true, true]");
        assertFalse(older.exists() || new File(zip).exists());
        assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("Wiped content on "));
        // Replies 2 to 4 are the three successful calls after the first error: two updateLogging
        // calls and one sendLoggingFiles.
        assertEquals(3, Console.printed.stream().filter(line -> line.matches("< CQMobilePlugin[234] OK .*")).count());

        // With the log folder gone the page hears that no zip could be made.
        for (File file : logDirectory.listFiles()) {
            file.delete();
        }
        logDirectory.delete();
        console.execute("CQMobilePlugin sendLoggingFiles []");
        assertTrue(Console.printed.contains("< CQMobilePlugin5 ERROR \"Could not create the log zip file\" keepCallback=false"));
    }
}
