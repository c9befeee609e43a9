/*
 * Uncaught-exception handler for the whole process. It writes a crash report through
 * RuntimeController and, while crashes stay below a limit, exits the process and schedules a
 * broadcast to restart it. init() must run first, because it saves the previous default handler
 * and the context used to read preferences. On each crash, the counter in CQApplication's
 * preferences file is read, incremented and committed. Below MAX_CRASH_COUNT, an exact alarm fires
 * the restart broadcast restartTimeOut seconds later and the process exits; otherwise the crash is
 * passed to the saved handler. The report joins package and device data, storage sizes, custom
 * parameters and the stack traces of the exception and of each cause.
 */
package et.cqnl.cqmobile.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;

public class CQCrashHandler implements java.lang.Thread.UncaughtExceptionHandler {

    /**
     * Shared with CQApplication, which writes 0 under this key to reset the count.
     */
    public static final String KEY_CRASH_COUNTER = "crashCounter";

    public static final String TAG = "CQCrashHandler";
    /**
     * Stored counts 1 to 4 after incrementing lead to a restart; the fifth crash goes to the
     * previous handler instead.
     */
    public static final int MAX_CRASH_COUNT = 5;
    /**
     * In seconds; multiplied by 1000 when the alarm time is computed.
     */
    private static final int restartTimeOut = 5;
    private Context CurrentContext;
    // default handler
    private Thread.UncaughtExceptionHandler PreviousHandler;
    private HashMap<String, String> CustomParameters = new HashMap<>();
    private String VersionName;
    private String PackageName;
    private String PhoneModel;
    private String AndroidVersion;
    private String Board;
    private String Brand;
    private String Device;

    private String Display;
    private String FingerPrint;
    private String Host;
    private String ID;
    private String Model;
    private String Product;
    private String Tags;
    private long Time;
    private String Type;
    private String User;
    /**
     * Holds the counter value from the most recent crash only; the preferences file is the lasting
     * copy.
     */
    private int crashCount;
    private String buildNumber;

    /*
     * Returns the string with all the custom parameters.
     */
    private String createCustomInfoString() {

        StringBuilder customInfo = new StringBuilder();

        for (String currentKey : this.CustomParameters.keySet()) {
            String currentVal = this.CustomParameters.get(currentKey);
            customInfo.append(currentKey).append(" = ").append(currentVal).append("\n");
        }

        return customInfo.toString();

    }

    /**
     * Replaces the default handler for every thread in the process. The context saved here is used
     * for the preferences lookup and for package data in the report.
     */
    public void init(Context context) {
        // Storing the previous handler - very important.
        this.PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);

        this.CurrentContext = context;
    }

    /**
     * Calculates the free space of the internal data directory.
     *
     * @return Number of bytes available on the internal storage.
     */
    public long getAvailableInternalMemorySize() {
        // The block counts are stored as long before multiplying, so large volumes do not overflow
        // int: 1,000,000 blocks of 4,096 bytes gives 4,096,000,000 bytes.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Calculates the total size of the internal data directory.
     *
     * @return Total number of bytes.
     */
    private long getTotalInternalMemorySize() {
        // Same computation as the available size, but with all blocks instead of free ones.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Runs again for each report. If a lookup throws, the fields after it keep their previous
     * values, which are null on a first call and print as "null" in the report.
     */
    private void loadInformation(Context context) {
        try {

            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            this.VersionName = pi.versionName;
            // The build number comes from a lookup on a fixed package name, not on
            // context.getPackageName().
            this.buildNumber = currentVersionNumber(context);
            this.PackageName = pi.packageName;

            this.PhoneModel = android.os.Build.MODEL;
            this.AndroidVersion = android.os.Build.VERSION.RELEASE;
            this.Board = android.os.Build.BOARD;
            this.Brand = android.os.Build.BRAND;
            this.Device = android.os.Build.DEVICE;
            this.Display = android.os.Build.DISPLAY;
            this.FingerPrint = android.os.Build.FINGERPRINT;
            this.Host = android.os.Build.HOST;
            this.ID = android.os.Build.ID;
            this.Model = android.os.Build.MODEL;
            this.Product = android.os.Build.PRODUCT;
            this.Tags = android.os.Build.TAGS;
            this.Time = android.os.Build.TIME;
            this.Type = android.os.Build.TYPE;
            this.User = android.os.Build.USER;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * Returns the string with all the information about the android problem.
     */
    private String createInformationString() {

        // Refreshes the fields before formatting, so the report never depends on an earlier call.
        this.loadInformation(this.CurrentContext);
        String ReturnVal = "";

        ReturnVal += "Version : " + this.VersionName;
        ReturnVal += "\n";
        ReturnVal += "Build Number : " + this.buildNumber;
        ReturnVal += "\n";
        ReturnVal += "Package : " + this.PackageName;
        ReturnVal += "\n";

        ReturnVal += "Phone Model" + this.PhoneModel;
        ReturnVal += "\n";
        ReturnVal += "Android Version : " + this.AndroidVersion;
        ReturnVal += "\n";
        ReturnVal += "Board : " + this.Board;
        ReturnVal += "\n";
        ReturnVal += "Brand : " + this.Brand;
        ReturnVal += "\n";
        ReturnVal += "Device : " + this.Device;
        ReturnVal += "\n";
        ReturnVal += "Display : " + this.Display;
        ReturnVal += "\n";
        ReturnVal += "Finger Print : " + this.FingerPrint;
        ReturnVal += "\n";
        ReturnVal += "Host : " + this.Host;
        ReturnVal += "\n";
        ReturnVal += "ID : " + this.ID;
        ReturnVal += "\n";
        ReturnVal += "Model : " + this.Model;
        ReturnVal += "\n";
        ReturnVal += "Product : " + this.Product;
        ReturnVal += "\n";
        ReturnVal += "Tags : " + this.Tags;
        ReturnVal += "\n";
        ReturnVal += "Time : " + this.Time;
        ReturnVal += "\n";
        ReturnVal += "Type : " + this.Type;
        ReturnVal += "\n";
        ReturnVal += "User : " + this.User;
        ReturnVal += "\n";
        ReturnVal += "Total Internal memory : " + this.getTotalInternalMemorySize();
        ReturnVal += "\n";
        ReturnVal += "Available Internal memory : " + this.getAvailableInternalMemorySize();
        ReturnVal += "\n";

        return ReturnVal;
    }

    /**
     * Logs the crash and schedules a restart, unless the application crashed too often.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // The alarm and intent use RuntimeController's context, while the preferences below are
        // read through the context given to init().
        RuntimeController runtimeController = RuntimeController.getInstance();
        Context context = runtimeController.getApplicationContext();
        String applicationName = runtimeController.getApplicationName();

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The action is built with the same prefixIntentName call that CQApplication uses for its
        // RestartBroadcastReceiver filter, so the alarm broadcast reaches that receiver.
        Intent intent = new Intent(runtimeController.prefixIntentName(RestartBroadcastReceiver.class.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces a restart still pending from an earlier
        // crash, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        // Get the crash counter from the shared preferences.
        SharedPreferences applicationPreferences = CurrentContext.getApplicationContext().getSharedPreferences(CQApplication.class.getName(), Context.MODE_PRIVATE);
        // Reads 0 when no crash has been recorded or after CQApplication reset it.
        crashCount = applicationPreferences.getInt(KEY_CRASH_COUNTER, 0);

        // Increase the crash counter and save to the shared preferences. commit() writes it to
        // disk before the process exits below, where apply() could lose it.
        crashCount++;
        SharedPreferences.Editor editor = applicationPreferences.edit();
        editor.putInt(KEY_CRASH_COUNTER, crashCount);
        editor.commit();

        // The report is logged before the restart decision, so it is written in both branches.
        runtimeController.errorLog(TAG, reportException(e));
        runtimeController.errorLog(TAG, String.format("%s has crashed %s times within the last hour.", applicationName, Integer.toString(crashCount)));

        // Example: a stored 3 becomes 4, 4 < 5, so a restart is scheduled; a stored 4 becomes 5
        // and the crash goes to the previous handler. The counter is not reset here.
        if (crashCount < MAX_CRASH_COUNT) {

            // And restart the application with an alarm clock.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + restartTimeOut * 1000, pendingIntent);
            // Exits with status 2 right after scheduling; the alarm is held by AlarmManager, so it
            // still fires after the process is gone.
            System.exit(2);

        } else {

            // The maximum number of crashes has been reached. Pass the crash on to the previous handler.
            PreviousHandler.uncaughtException(t, e);

        }
    }

    /**
     * Builds the report in this order: timestamp, device and package information, custom
     * parameters, the exception's stack trace, then the trace of each cause in turn.
     */
    private String reportException(Throwable e) {

        StringBuilder report = new StringBuilder();
        Date CurDate = new Date();
        report.append("Error Report collected on : ")
                .append(CurDate.toString())
                .append("\n").append("\n");
        report.append("Informations :")
                .append("\n");
        report.append("==============")
                .append("\n")
                .append("\n");
        report.append(createInformationString());
        report.append("Custom Informations :\n");
        report.append("=====================\n");
        report.append(createCustomInfoString());

        report.append("\n\n");
        report.append("Stack : \n");
        report.append("======= \n");
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        report.append(result.toString());

        report.append("\n");
        report.append("Cause : \n");
        report.append("======= \n");
        Throwable cause = e.getCause();
        while (cause != null) {
            // Only this cause's trace is appended, not again the traces written before it.
            result.getBuffer().setLength(0);
            cause.printStackTrace(printWriter);
            report.append(result.toString());
            cause = cause.getCause();
        }
        // Closed only after the cause loop, because the same writer and buffer are reused for each
        // cause.
        printWriter.close();
        report.append("**** End of current Report ***");

        return report.toString();

    }

    /**
     * Returns the version name and version code of the package.
     *
     * @param context
     * @return the version name followed by the version code, or null if the package is not found
     */
    private static String currentVersionNumber(Context context) {
        // Example: versionName "2.1" with versionCode 37 gives "2.1 (37)"; a versionCode of 0
        // gives just "2.1".
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo("et.cqnl.cqmobile", PackageManager.GET_SIGNATURES);
            return packageInfo.versionName + (packageInfo.versionCode > 0 ? (" (" + packageInfo.versionCode + ")") : "");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
