/*
 * Periodic task that broadcasts LocationService.UPDATE_LOCATION_SETTINGS_INTENT each time its
 * alarm fires, at an interval read in seconds from a resource.
 */
package et.cqnl.cqmobile.connectivity.tasks;

import android.content.Context;
import android.content.Intent;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.location.LocationService;
import et.cqnl.cqmobile.util.RuntimeController;

public class UpdateLocationSettingsTask extends Task {
    private static final String TAG = "UpdateLocationSettings";

    private static final String INTENT =  RuntimeController.getInstance().prefixIntentName("connectivity.tasks.UpdateLocationSettings");

    @Override
    public String getIntentAction() {
        return INTENT;
    }

    @Override
    public int getInterval() {
        return RuntimeController.getInstance().getIntegerResource(R.integer.checkContinuousLocationTrackingTaskIntervalInSeconds) * 1000;
    }

    @Override
    public void executeTask(Context context) {
        Intent GetLocationServiceSettingsIntent = new Intent(LocationService.UPDATE_LOCATION_SETTINGS_INTENT);
        // Sent through the application context from RuntimeController rather than the context
        // passed to executeTask, and the intent carries only its action with no extras.
        RuntimeController.getInstance().getApplicationContext().sendBroadcast(GetLocationServiceSettingsIntent);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
