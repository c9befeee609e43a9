/*
 * Sets up the application process. It installs the crash handler before initializing
 * RuntimeController, then registers the restart receiver. It also arms a one-shot alarm that
 * clears the crash counter an hour after start. The counter sits in the preferences file named
 * after this class, the same file CQCrashHandler increments, so the restart limit counts only
 * crashes that happen within about an hour of a process starting.
 */
package et.cqnl.cqmobile.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import java.util.Date;

public class CQApplication extends MultiDexApplication {
    private static final String TAG = "CQApplication";
    /**
     * Rewritten in onCreate with the application name as a prefix, so the alarm intent and the
     * receiver filter built afterwards use the same prefixed action.
     */
    private String COUNTER_RESET_ACTION = "CounterResetAction";
    /**
     * 60 * 1000 * 60 = 3,600,000 ms, one hour.
     */
    private long counterResetTimeOut = 60*1000*60; // 60min * 60sec * 1000ms

    /**
     * Set in onCreate just before the alarm is armed; the receiver compares delivery time against
     * it.
     */
    private Date timeStamp;

    private class CounterResetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            long now = System.currentTimeMillis();

            // Example: start at timestamp T, alarm delivered at T + 3,600,200 ms gives T + 200 >=
            // T, so the counter is reset. A delivery earlier than one hour after T leaves the
            // counter unchanged, and the receiver arms no new alarm.
            if (now - counterResetTimeOut >= timeStamp.getTime()) {
                SharedPreferences applicationPreferences = RuntimeController.getInstance().getApplicationContext().getSharedPreferences(CQApplication.class.getName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = applicationPreferences.edit();
                editor.putInt(CQCrashHandler.KEY_CRASH_COUNTER, 0);
                editor.apply();
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed before RuntimeController is initialized, so exceptions thrown from this point
        // on reach the handler.
        CQCrashHandler cqCrashHandler = new CQCrashHandler();
        cqCrashHandler.init(getApplicationContext());

        RuntimeController runtimeController = RuntimeController.getInstance();
        runtimeController.initialize(getApplicationContext());

        runtimeController.debugLog(TAG, "[START] Initializing CQ Application!!!!");

        // Create the restart listener
        runtimeController.getApplicationContext().registerReceiver(new RestartBroadcastReceiver(), new
                IntentFilter(runtimeController.prefixIntentName(RestartBroadcastReceiver.class.getName())));

        // Set alarm that checks if the crash counter should be reset.
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        timeStamp = new Date();
        // The prefix must be applied before the intent and the filter below are built, otherwise
        // they would not match.
        COUNTER_RESET_ACTION = String.format("%s.%s", runtimeController.getApplicationName(), COUNTER_RESET_ACTION);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending broadcast for this
        // action; the crash handler uses request code 1 with a different action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(COUNTER_RESET_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        getApplicationContext().registerReceiver(new CounterResetBroadcastReceiver(), new IntentFilter(COUNTER_RESET_ACTION));

        // Inexact one-shot alarm, so delivery can come later than one hour; nothing here repeats
        // it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + counterResetTimeOut, pendingIntent);

    }
}
