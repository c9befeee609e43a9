/*
 * Periodic task that purges the notification store each time its alarm fires, at an interval read
 * in seconds from an integer resource.
 */
package et.cqnl.cqmobile.connectivity.tasks;

import android.content.Context;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.push.NotificationStore;
import et.cqnl.cqmobile.util.RuntimeController;

public class PurgeTask extends Task {
    private static final String TAG = "PurgeTask";

    private static final String INTENT =  RuntimeController.getInstance().prefixIntentName("connectivity.tasks.PurgeTask");

    @Override
    public String getIntentAction() {
        return INTENT;
    }

    @Override
    public int getInterval() {
        return RuntimeController.getInstance().getIntegerResource(R.integer.purgeTaskIntervalInSeconds) * 1000;
    }

    @Override
    public void executeTask(Context context) {
        // An exception thrown by the purge is caught and logged by Task.onReceive, and the next
        // alarm still fires.
        NotificationStore.getInstance().Purge();
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
