package et.cqnl.cqmobile.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import et.cqnl.cqmobile.util.RuntimeController;

/**
 * Runs the steps in order for one request. Each step tries one provider until it gives a fix at
 * its preferred accuracy or times out; the listener then gets a location, or, once every step is
 * used up, the best one kept with the required accuracy (null if none).
 */
public class LocationUpdateSession implements ITimeoutableLocationControllerListener {
    private static final String TAG = "LocationUpdateSession";
    private LocationManager locationManager;
    private LocationUpdateStep[] steps;
    private ILocationUpdateSessionListener listener;
    private int currentStepIndex = 0;
    private int sessionId = 0;
    private Context context;

    private Location bestLocationFound = null;

    public LocationUpdateSession(Context context, int sessionId, LocationManager locationManager, LocationUpdateStep[] steps, ILocationUpdateSessionListener listener) {
        this.locationManager = locationManager;
        this.steps = steps;
        this.listener = listener;
        this.sessionId = sessionId;
        this.context = context;
    }

    public void start() {
        processCurrentStep();
    }

    /**
     * Returns true only for a fix at the preferred accuracy, which ends the session and tells the
     * caller to stop its updates. Accuracy is a radius, so smaller is better. With required 100
     * and preferred 20: 15 finishes, 50 is kept as a fallback, 150 is dropped.
     */
    public boolean onLocationChanged(Location location) {
        RuntimeController.getInstance().debugLog(TAG,
                String.format("Successfully retrieved a location: %s, %s (Provider: %s, Accuracy: %s)",
                        location.getLatitude(), location.getLongitude(), location.getProvider(), location.getAccuracy()));

        // Check if this location is an update for the current step's provider and if it has an acceptable accuracy
        LocationUpdateStep step = getCurrentStep();
        // A null step means every step is used up; a different provider means the update belongs
        // to a step already left.
        if(step !=null && step.getProvider().equals(location.getProvider())) {
            if(location.getAccuracy() <= step.getRequiredAccuracy()) {
                if(location.getAccuracy() <= step.getPreferredAccuracy()) {
                    RuntimeController.getInstance().infoLog(TAG,
                            String.format("Session %s: A location with a preferred accuracy has been found.", getSessionId()));

                    // A preferred location has been found
                    afterCurrentStep();
                    handleLocationUpdateListener(location);
                    return true;
                } else {
                    // A location was accepted as an option, but did not had the preferred accuracy
                    // Save it when it is the best option found
                    if(bestLocationFound == null || bestLocationFound.getAccuracy() > location.getAccuracy()) {
                        bestLocationFound = location;
                    }
                    return false;

                }
            } else {
                // Does not have required accuracy
                RuntimeController.getInstance().infoLog(TAG,
                        String.format("Session %s: A location was ignored because it did not meet the required accuracy.", getSessionId()));

                return false;
            }
        } else {
            // A locationupdate came after it's step
            RuntimeController.getInstance().infoLog(TAG,
                    String.format("Session %s: A location update was found after it's current step.", getSessionId()));
        }

        return false;
    }

    /**
     * Called when the current step's timer fires. The GPS log must run before nextStep moves the
     * index, or it would look at the following step.
     */
    public void onTimeouted() {
        afterCurrentStep();
        // A kept fallback ends the session on this timeout, so later steps are not tried.
        if(bestLocationFound != null) {
            RuntimeController.getInstance().infoLog(TAG,
                    String.format("Session %s: Retrieving the current location timed out. Found a location", getSessionId()));

            // A location with the required, but not the preferred accuracy was found. Report it
            handleLocationUpdateListener(bestLocationFound);
        } else {
            RuntimeController.getInstance().infoLog(TAG,
                    String.format("Session %s: Retrieving the current location timed out. Going to next step", getSessionId()));

            // Perform the next step
            nextStep();
        }

    }

    /**
     * Needs a current step: a null from getCurrentStep() would throw here.
     */
    private void afterCurrentStep() {
        LocationUpdateStep step = getCurrentStep();
        if(step.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            logGpsStatus();
        }
    }

    private void nextStep() {
        RuntimeController.getInstance().infoLog(TAG,
                String.format("Session %s: NextStep", getSessionId()));

        // Past the last step getCurrentStep() returns null, and processCurrentStep reports the
        // kept fallback or null.
        currentStepIndex++;
        processCurrentStep();
    }

    private LocationUpdateStep getCurrentStep() {
        if(steps != null && steps.length > currentStepIndex) {
            return steps[currentStepIndex];
        } else {
            return null;
        }
    }

    private void logGpsStatus() {
        if (ActivityCompat.checkSelfPermission(RuntimeController.getInstance().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GpsStatus gpsStatus = locationManager.getGpsStatus(null);
            RuntimeController.getInstance().infoLog(TAG,
                    String.format("Session %s: gpsStatus.getTimeToFirstFix(): %s", getSessionId(), gpsStatus.getTimeToFirstFix()));

            Integer usedSatelliteCount = 0;
            Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();
            if(gpsSatellites != null) {
                for(GpsSatellite gpsSatellite : gpsSatellites) {
                    if(gpsSatellite.usedInFix()) {
                        usedSatelliteCount++;
                    }
                }
            }
            RuntimeController.getInstance().infoLog(TAG,
                    String.format("Session %s: satellites used for fix: %s", getSessionId(), usedSatelliteCount));

        }
    }

    /**
     * Skipped steps (provider off, no permission, updates disabled) recurse through nextStep at
     * once, so a session can finish inside start() without any callback from the system.
     */
    private void processCurrentStep() {
        RuntimeController.getInstance().infoLog(TAG,
                String.format("Session %s: ProcessCurrentStep", getSessionId()));

        LocationUpdateStep step = getCurrentStep();
        if(step != null) {
            // Check if the provider is enabled
            if(locationManager.isProviderEnabled(step.getProvider())) {
                RuntimeController.getInstance().infoLog(TAG,
                        String.format("Session %s: Provider %s was enabled. Retrieving location", getSessionId(), step.getProvider()));

                // Provider is enabled. Try to get a location from it
                boolean startLocationRequest = true;

                // Check if it has a last know location
                if(step.getLocationMaximumAge() > 0) {
                    // Get the last know location
                    Location lastKnownLocation = LocationCache.getInstance().getLastKnownLocation(step.getProvider(), step.getLocationMaximumAge());
                    // Only reached when the step's maximum age is above 0; a null age would throw
                    // on unboxing. A cached location goes through the same accuracy checks as a
                    // live one.
                    if(lastKnownLocation != null) {
                        RuntimeController.getInstance().infoLog(TAG,
                                String.format("Session %s: Provider %s had a last known location. Using this location.", getSessionId(), step.getProvider()));

                        // The provider had a last known location. Apply this as a new locationupdate
                        startLocationRequest = !onLocationChanged(lastKnownLocation);
                        // A cached location that is good enough but not preferred may still have
                        // been kept as the fallback.
                        if(startLocationRequest) {
                            RuntimeController.getInstance().infoLog(TAG,
                                    String.format("Session %s: Provider %s's last known location was not accepted as a valid location. Ignoring the last known location and requesting a new update", getSessionId(), step.getProvider()));

                            // The last known location was not accepted. Continue the request for new locations
                        }
                    } else {
                        RuntimeController.getInstance().infoLog(TAG, "No known last location found");
                    }
                }

                // Start location updates, filter them later in sessions themselves
                if(startLocationRequest) {
                    if (step.getRequestLocationUpdatesEnabled()) {

                        // Only request updates when the location permission is granted
                        if (ActivityCompat.checkSelfPermission(RuntimeController.getInstance().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // One controller per step: its updates come back through
                            // onLocationChanged and its timer through onTimeouted. A null timeout
                            // would throw on unboxing; 0 or less sets no timer, so the step waits
                            // for a preferred fix.
                            TimeoutableLocationController timeoutableLocationController = new TimeoutableLocationController(context, getSessionId(), step.getProvider(), locationManager, step.getTimeout(), this);
                            // Zero minimum time and distance deliver every fix; filtering happens
                            // in onLocationChanged.
                            locationManager.requestLocationUpdates(step.getProvider(), 0, 0, timeoutableLocationController);
                        } else {
                            // Location updates requested and user doesn't allow permissions
                            RuntimeController.getInstance().warningLog(TAG, "Not allowed to enable location updates, user doesn't allow it");

                            // Fallback to the next step
                            nextStep();
                        }
                    } else {
                        RuntimeController.getInstance().infoLog(TAG, "No location found. Retrieving actual location update was disabled");

                        // Location updates not requested. Fallback
                        nextStep();
                    }
                }

            } else {
                RuntimeController.getInstance().infoLog(TAG,
                        String.format("Session %s: Provider %s was not enabled. Continue to next step", getSessionId(), step.getProvider()));

                // Provider is not enabled. Fallback
                nextStep();
            }

        } else {
            // Also reached at once when steps is null or empty.
            RuntimeController.getInstance().infoLog(TAG,
                    String.format("Session %s: No current step anymore. Exit with the best location found, if any", getSessionId()));

            // There is no next step. Report the location kept with the required accuracy, or null (failure)
            handleLocationUpdateListener(bestLocationFound);
        }
    }

    /**
     * A null listener drops the result.
     */
    private void handleLocationUpdateListener(Location location) {
        // Only one listener possible
        if(listener != null) {
            listener.handleLocationUpdate(this, location);
        }
    }

    public int getSessionId() {
        return this.sessionId;
    }
}
