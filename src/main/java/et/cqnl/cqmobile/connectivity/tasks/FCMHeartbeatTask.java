/*
 * Periodic task that, each time its alarm fires, broadcasts two heartbeat intent actions, with its
 * action name and interval taken from RuntimeController.
 */
package et.cqnl.cqmobile.connectivity.tasks;

import android.content.Context;
import android.content.Intent;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.util.RuntimeController;

public class FCMHeartbeatTask extends Task {

    private static final String TAG = "FCMHeartbeatTask";

    private static final String INTENT =  RuntimeController.getInstance().prefixIntentName("connectivity.tasks.FCMHeartbeatTask");

    @Override
    public String getIntentAction() { return INTENT; }

    @Override
    public int getInterval() { return RuntimeController.getInstance().getIntegerResource(R.integer.gcmHeartbeatTaskIntervalInSeconds) *  1000; }

    @Override
    public void executeTask(Context context) {
        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
    }

    @Override
    public String getTag() { return TAG; }
}
