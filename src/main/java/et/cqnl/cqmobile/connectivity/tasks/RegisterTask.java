/*
 * Periodic task that repeats registration through RegistrationController each time its alarm
 * fires, at an interval read in seconds from a resource.
 */
package et.cqnl.cqmobile.connectivity.tasks;

import android.content.Context;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.connectivity.RegistrationController;
import et.cqnl.cqmobile.util.RuntimeController;

public class RegisterTask extends Task {
    private static final String TAG = "RegisterTask";

    private static final String INTENT =  RuntimeController.getInstance().prefixIntentName("connectivity.tasks.RegisterTask");

    @Override
    public String getIntentAction() {
        return INTENT;
    }

    @Override
    public int getInterval() {
        // Seconds are multiplied by 1000 because Task and AlarmManager work in milliseconds, so
        // 3600 becomes 3600000.
        return RuntimeController.getInstance().getIntegerResource(R.integer.registerTaskIntervalInSeconds) * 1000;
    }

    @Override
    public void executeTask(Context context) {
        RegistrationController.getInstance().register();
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
