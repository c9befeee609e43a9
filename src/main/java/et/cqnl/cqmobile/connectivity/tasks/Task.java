/*
 * Base for periodic jobs driven by AlarmManager: schedule sets a repeating wakeup alarm that
 * broadcasts the subclass's intent action, and onReceive runs executeTask for it. Subclasses give
 * the action, the interval in milliseconds, the tag and the work, and onReceive logs how far each
 * run drifted from its expected time.
 */
package et.cqnl.cqmobile.connectivity.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import et.cqnl.cqmobile.util.RuntimeController;

public abstract class Task extends BroadcastReceiver {

    private AlarmManager alarmManager;
    /**
     * Set once at construction by calling getInterval, so the override runs before subclass
     * constructors and must not read subclass instance fields; every later schedule call reuses
     * this same start time.
     */
    private final long firstScheduledTime = SystemClock.elapsedRealtime() + getInterval();
    /**
     * The time the next run is due: the first trigger time, then one interval later after each run.
     */
    private long lastDesiredScheduledTime = firstScheduledTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            long executedTime = SystemClock.elapsedRealtime();
            // Drift is in whole seconds by integer division, so a run due at 60000 ms that starts
            // at 62500 ms logs 2.
            RuntimeController.getInstance().debugLog(getTag(), String.format("(%s) Difference between scheduled time and executed time : %d seconds", getTag(), (executedTime - lastDesiredScheduledTime)/1000 ));
            RuntimeController.getInstance().debugLog(getTag(),String.format("Executing task %s (%s)", getTag(), SystemClock.elapsedRealtime() ));
            executeTask(context);
            RuntimeController.getInstance().debugLog(getTag(), String.format("Finished executing task %s", getTag()));
        }
        catch(Exception e)
        {
            RuntimeController.getInstance().errorLog(getTag(), String.format("Exception occurred while executing task %s", getTag()), e);
        }
        finally
        {
            // In finally so the expected time moves on by one interval even when executeTask
            // throws.
            lastDesiredScheduledTime += getInterval();
        }
    }

    public void schedule(Context context) {
        RuntimeController.getInstance().debugLog(getTag(), "Scheduling task");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(getIntentAction()), PendingIntent.FLAG_CANCEL_CURRENT);

        // An alarm set by an earlier schedule call on this instance is cancelled before the new
        // one is registered.
        if(alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstScheduledTime, getInterval(), pendingIntent);
        RuntimeController.getInstance().debugLog(getTag(), String.format("Scheduled task; interval: %d", getInterval()));
    }

    public abstract String getIntentAction();

    public abstract int getInterval();

    public abstract String getTag();

    public abstract void executeTask(Context context);
}
