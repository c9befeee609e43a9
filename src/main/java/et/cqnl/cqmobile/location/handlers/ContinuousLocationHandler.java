/*
 * Sends each accepted location fix to the platform through the communication controller, with no
 * alarm id, and acts as the response listener for that call. Each reply is first forwarded to the
 * settings listener given at construction, then reported through a debug log with a toast. A null
 * reply means the platform could not be reached.
 */
package et.cqnl.cqmobile.location.handlers;

import android.content.Context;
import android.location.Location;

import et.cqnl.cqmobile.location.ILocationSettingsListener;
import et.cqnl.cqmobile.location.LocationCommunicationController;
import et.cqnl.cqmobile.util.LogOptions;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.cq.LocationConfiguration;

import java.util.EnumSet;

import org.json.JSONObject;

public class ContinuousLocationHandler extends LocationHandler implements ILocationSettingsListener {

    private static final String TAG = "ContinuousLocationHandler";
    /**
     * Receives every platform reply, null replies included, before the toast is logged.
     */
    private ILocationSettingsListener locationSettingsListener;

    public ContinuousLocationHandler(LocationConfiguration locationConfiguration, ILocationSettingsListener locationSettingsListener) {
        super(locationConfiguration);
        this.locationSettingsListener = locationSettingsListener;
    }

    @Override
    protected void sendLocation(Location location) {
        Context applicationContext = RuntimeController.getInstance().getApplicationContext();
        LocationCommunicationController.getInstance().locationUpdate(applicationContext, location, null, this);
    }

    public void handleJsonResponse(JSONObject jsonObject){
        this.locationSettingsListener.handleJsonResponse(jsonObject);
        if (jsonObject != null){
            RuntimeController.getInstance().debugLog(TAG, "Location delivered to platform", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
        }  else {
            RuntimeController.getInstance().debugLog(TAG, "Platform could not be reached", EnumSet.of(LogOptions.TOAST_SHOW_LONG));
        }
    }

}
