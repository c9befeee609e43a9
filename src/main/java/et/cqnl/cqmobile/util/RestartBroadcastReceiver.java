package et.cqnl.cqmobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * {@link BroadcastReceiver} for restarting the application.
 */
public class RestartBroadcastReceiver extends BroadcastReceiver {

    /**
     * Debug tag.
     */
    private static final String TAG = "RestartBroadcastReceiver";

    /**
     * Max. number of times to try start the app in an hour.
     */
    private int maxCrashCount;

    /**
     * Restarts the services on the main thread unless the app crashed too often, then unregisters this receiver.
     *
     * @param context {@link Context} the BroadcastReceiver is running in.
     * @param intent  {@link Intent} with the broadcast message.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        RuntimeController.getInstance().debugLog(TAG, "Restarting services.");

        // Set on every broadcast, before the check below reads it.
        maxCrashCount = CQCrashHandler.MAX_CRASH_COUNT;
        Looper mainLooper = Looper.getMainLooper();
        // Posted to the main thread, so it runs after onReceive returns and after this receiver is
        // unregistered below. Each registration handles one broadcast at most.
        new Handler(mainLooper).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getApplicationContext().getSharedPreferences(CQApplication.class.getName(), Context.MODE_PRIVATE);
                // A missing counter reads as -1, which is below the limit, so the services start.
                // At 5 or more, only the log is written.
                int crashCounter = pref.getInt("crashCounter", -1);
                if (crashCounter < maxCrashCount)
                    RuntimeController.getInstance().startServices();
                else
                    RuntimeController.getInstance().debugLog(TAG, String.format("App restart more than %s in the last hour", maxCrashCount));
            }
        });

        // Unregister again
        RuntimeController.getInstance().getApplicationContext().unregisterReceiver(this);
    }

}
