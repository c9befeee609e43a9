/*
 * Manages the app's log4j file logging as process-wide static state. The first successful enable
 * builds the logger (file plus logcat, root at DEBUG) and remembers the log name and file; later
 * calls only toggle the root logger between DEBUG and OFF instead of reconfiguring. deleteLogFiles
 * clears zipped logs and old files while keeping the current file with its content wiped, and
 * sendLogFiles zips the current log directory and hands it to RuntimeController, so it needs an
 * earlier successful enable. Log files live under external storage, zips under temporary storage.
 */
package et.cqnl.cqmobile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import et.cqnl.cqmobile.util.LogOptions;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.util.FileTools;
import et.cqnl.util.ZipTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@SuppressWarnings("WeakerAccess")
public class ConfigureLog4J
{
  private final static String TAG = "ConfigureLog4J";

  /**
   * Set true once LogConfigurator has succeeded and never reset, so that first configuration stays
   * in place for the life of the process.
   */
  private static boolean configured = false;

  /**
   * Whether the root level is currently DEBUG rather than OFF.
   */
  private static boolean enabled = false;

  /**
   * Set only on the first successful configuration; sendLogFiles and deleteLogFiles rely on it and
   * on lastLogFileName.
   */
  private static String lastLogName;

  private static String lastLogFileName;

  public static Boolean getEnabled()
  {
    return enabled;
  }

  public static synchronized void enable(String logName)
  {
    if (!configured)
    {
      // If there is no permission yet, no logging will be enabled until it is granted.
      if (!isStoragePermissionGranted()) return;

      RuntimeController.getInstance().debugLog(TAG, "Configuring and enabling logging for the first time");

      LogConfigurator logConfigurator = new LogConfigurator();
      // With logName "app" the file becomes <external storage>/Logs/app/app.log, so each log name
      // gets its own directory, which sendLogFiles later zips.
      logConfigurator.setFileName(getLogDirectory(logName) + File.separator + logName + ".log");
      logConfigurator.setRootLevel(Level.DEBUG);
      logConfigurator.setUseLogCatAppender(true);
      // 1024 * 1024 * 20 = 20,971,520 bytes, a 20 MB limit per log file.
      logConfigurator.setMaxFileSize(1024 * 1024 * 20);
      logConfigurator.setLevel("org.apache", Level.DEBUG);

      try
      {
        logConfigurator.configure();
        // The flags are set only after configure() succeeds, so a failure leaves configured false
        // and the next enable attempts the full setup again.
        configured = true;
        enabled = true;

        lastLogName = logName;
        lastLogFileName = logConfigurator.getFileName();
        RuntimeController.getInstance().debugLog(TAG, String.format("Logging to: %s", lastLogFileName));

        RuntimeController.getInstance().debugLog(TAG, "Configured and enabled logging for the first time");

        // Written after logging is on so the basic information reaches the new file.
        RuntimeController.getInstance().logBasicInformation();
      }
      catch (Exception ex)
      {
        RuntimeController.getInstance().warningLog(TAG, String.format("Exception while configuring logging: %s", ex));
      }
    }
    else if (!enabled)
    {
      RuntimeController.getInstance().debugLog(TAG, "Enabling logging");
      Logger rootLogger = Logger.getRootLogger();
      // Re-enabling only restores the root level; the appenders from the first configuration are
      // still attached.
      rootLogger.setLevel(Level.DEBUG);
      enabled = true;

      RuntimeController.getInstance().logBasicInformation();

      RuntimeController.getInstance().debugLog(TAG, "Enabled logging");
    }
    else
    {
      RuntimeController.getInstance().debugLog(TAG, "Not enabling logging, because it wasn already enabled");
    }
  }

  public static synchronized void disable()
  {
    if (configured)
    {
      RuntimeController.getInstance().debugLog(TAG, "Disabling logging");

      // Logged before the level drops to OFF so this information still reaches the file.
      RuntimeController.getInstance().logBasicInformation();

      Logger rootLogger = Logger.getRootLogger();
      // configured stays true, so a later enable takes the re-enable branch instead of configuring
      // again.
      rootLogger.setLevel(Level.OFF);
      enabled = false;

      RuntimeController.getInstance().debugLog(TAG, "Disabled logging");
    }
    else
    {
      RuntimeController.getInstance().debugLog(TAG, "Not disabling logging, because it wasn't enabled");
    }
  }

  public static void deleteLogFiles() throws IOException
  {
    RuntimeController.getInstance().debugLog(TAG, "Deleting log files", EnumSet.of(LogOptions.LOG_ALWAYS));

    // Delete all log zip files.
    File logZipDirectory = new File(getLogZipDirectory());
    if (logZipDirectory.exists())
    {
      RuntimeController.getInstance().debugLog(TAG, String.format("Deleting log zip directory (%s)", logZipDirectory.getAbsolutePath()), EnumSet.of(LogOptions.LOG_ALWAYS));

      if (!FileTools.deleteRecursive(logZipDirectory, true))
      {
        throw new IOException(String.format("Could not delete file: %s", logZipDirectory.getAbsolutePath()));
      }
    }
    else
    {
      RuntimeController.getInstance().debugLog(TAG, String.format("Log zip directory not deleted, because it doesn't exist (%s)", logZipDirectory.getAbsolutePath()), EnumSet.of(LogOptions.LOG_ALWAYS));
    }

    File logDirectory = new File(getLogBaseDirectory());
    if (logDirectory.exists())
    {
      RuntimeController.getInstance().debugLog(TAG, String.format("Deleting log directory (%s)", logDirectory.getAbsolutePath()));

      // The current log file is kept, but its content is wiped.
      List<File> exclude = new ArrayList<>();
      // lastLogFileName is null until logging has been configured once, in which case nothing is
      // kept and the whole log directory is deleted.
      if (lastLogFileName != null)
      {
        File currentLogFile = new File(lastLogFileName);
        exclude.add(currentLogFile);
        DateTime now = DateTime.now(DateTimeZone.UTC);
        // Overwritten before the deletion so the current file survives holding only a line with
        // the UTC wipe time.
        FileTools.writeFileContents(currentLogFile, String.format("Wiped content on %s (UTC) %s", now.toDateTimeISO(), System.getProperty("line.separator")));
      }

      if (!FileTools.deleteRecursive(logDirectory, exclude, true))
      {
        throw new IOException(String.format("Could not delete file: %s", logDirectory.getAbsolutePath()));
      }
    }
    else
    {
      RuntimeController.getInstance().debugLog(TAG, String.format("Log directory not deleted, because it doesn't exist (%s)", logDirectory.getAbsolutePath()), EnumSet.of(LogOptions.LOG_ALWAYS));
    }
  }

  public static void sendLogFiles()
  {
    // lastLogName is only set by a successful first enable, so this throws if logging was never
    // configured.
    if (lastLogName == null) throw new IllegalStateException("Tried to send log files but no logging was started");

    RuntimeController.getInstance().logBasicInformation();

    DateTime now = DateTime.now(DateTimeZone.UTC);
    // The name is Logs_ followed by the UTC time as yyyyMMdd_HHmmss and .zip, so each send gets a
    // distinct file down to the second.
    String zipFileName = getLogZipDirectory() + File.separator + "Logs_" + now.toString("yyyyMMdd_HHmmss") + ".zip";
    // Only the directory of the current log name is zipped, not other log names under Logs.
    if (!ZipTools.createZipFile(getLogDirectory(lastLogName), zipFileName)) throw new IllegalStateException("Could not create the log zip file");
    File file = new File(zipFileName);
    RuntimeController.getInstance().sendFile("Send logs...", null, "CQ-Mobile log files", "", file);
  }

  private static String getLogZipDirectory()
  {
    return RuntimeController.getInstance().getTemporaryStorageDirectory() + File.separator + "LogZips";
  }

  private static String getLogDirectory(String logName)
  {
    return getLogBaseDirectory() + File.separator + logName;
  }

  private static String getLogBaseDirectory()
  {
    return RuntimeController.getInstance().getExternalStorageDirectory() + File.separator + "Logs";
  }

  private static boolean isStoragePermissionGranted()
  {
    // Below API 23 storage permission is granted at install time, so no runtime check is made.
    if (Build.VERSION.SDK_INT >= 23)
    {
      if (ContextCompat.checkSelfPermission(RuntimeController.getInstance().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
        RuntimeController.getInstance().debugLog(TAG, "Logging to external storage is granted");
        return true;
      }
      else
      {
        RuntimeController.getInstance().debugLog(TAG, "Logging to external storage is revoked");
        return false;
      }
    }
    else
    {
      RuntimeController.getInstance().debugLog(TAG, "Logging to external storage is granted");
      return true;
    }
  }
}
