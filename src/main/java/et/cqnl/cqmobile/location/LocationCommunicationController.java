/*
 * Sends location updates and location settings requests through CQNetLiveCommunication, each under
 * the request type Location with a try count of 3 and a 2000 ms retry delay. Each server response
 * is forwarded to the caller's ILocationSettingsListener, so one callback type serves both
 * requests.
 */
package et.cqnl.cqmobile.location;

import android.content.Context;
import android.location.Location;

import et.cqnl.cqmobile.connectivity.CQNetLiveCommunication;
import et.cqnl.cqmobile.connectivity.CQNetLiveCommunicationResponseListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationCommunicationController {

    private final static String REQUEST_TYPE = "Location";
    private static final Integer MAX_TRIES = 3;
    private static final  Integer DELAY_PER_RETRY_IN_MS = 2000;
    private static LocationCommunicationController instance = new LocationCommunicationController();

    public static LocationCommunicationController getInstance() {
        return instance;
    }

    private LocationCommunicationController(){}

    public void locationUpdate(Context context, Location location, String alarmId, final ILocationSettingsListener listener) {
        try {
            JSONObject data = new JSONObject();
            // With a null location no coordinates are added, so the message holds only AlarmId, or
            // nothing at all when that is null too.
            if(location != null) {

                // location.getTime() is the fix time in epoch milliseconds, and converting it to
                // UTC keeps the timestamp independent of the device's time zone.
                DateTime timeStamp = new DateTime(location.getTime()).toDateTime(DateTimeZone.UTC);

                // Numbers are sent as strings through Double.toString, so 52.1 becomes "52.1".
                data.put("Latitude", Double.toString(location.getLatitude()));
                data.put("Longitude", Double.toString(location.getLongitude()));
                data.put("Accuracy", Double.toString(location.getAccuracy()));
                data.put("Provider", location.getProvider());
                data.put("Timestamp", timeStamp);
            }
            if(alarmId!=null)
            {
                data.put("AlarmId", alarmId);
            }

            CQNetLiveCommunication.getInstance().sendMessage("LocationUpdate", REQUEST_TYPE, data, MAX_TRIES, DELAY_PER_RETRY_IN_MS, new CQNetLiveCommunicationResponseListener() {
                @Override
                public void handleResponse(JSONObject jsonObject) {
                    // The listener is called without a null check, so callers must pass one.
                    listener.handleJsonResponse(jsonObject);
                }
            });
        } catch (JSONException e) {
            // A JSON error stops the method before sending, so the listener is never called for
            // that update.
            e.printStackTrace();
        }
    }

    public void getLocationSettings(Context context, final ILocationSettingsListener listener) {
        CQNetLiveCommunication.getInstance().sendMessage("GetLocationSettings", REQUEST_TYPE, null, MAX_TRIES, DELAY_PER_RETRY_IN_MS, new CQNetLiveCommunicationResponseListener() {
            @Override
            public void handleResponse(JSONObject jsonObject) {
                listener.handleJsonResponse(jsonObject);
            }
        });
    }
}
