/*
 * Starts one session per request and forwards only the latest session's result to the caller. A
 * new request replaces the tracked session, so a result from any earlier session that finishes
 * later is logged and dropped.
 */
package et.cqnl.cqmobile.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import et.cqnl.cqmobile.util.RuntimeController;

/**
 * Will run requested steps one by one.
 * A returned location may be null.
 */
public class LocationUpdateWithFallback {

    private static final String TAG = "LocationUpdateWithFallback";
    private Context context;
    private LocationManager locationManager;
    private LocationUpdateSession currentSession;
    /**
     * Incremented per request, so each session gets a distinct id, which is also part of its
     * timeout intent name.
     */
    private int sessionCount = 0;

    public LocationUpdateWithFallback(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
    }

    /**
     * Will run requested steps one by one.
     * A returned location may be null
     */
    public void requestSingleUpdate(LocationUpdateStep[] steps, final ILocationUpdateSessionListener listener) {

        sessionCount++;

        LocationUpdateSession sess = new LocationUpdateSession(context, sessionCount,locationManager, steps, new ILocationUpdateSessionListener() {
            @Override
            public void handleLocationUpdate(LocationUpdateSession session, Location location) {
                // Sessions are matched by id, not by reference; a session started before the
                // latest request fails this check.
                if(currentSession != null && session.getSessionId() == currentSession.getSessionId()) {
                    // The current session finished. Call a listener if set
                    RuntimeController.getInstance().infoLog(TAG, "LocationUpdateSession completed");

                    listener.handleLocationUpdate(session, location);
                    // Cleared after reporting, so any further report from the same session falls
                    // into the else branch.
                    currentSession = null;
                } else {
                    RuntimeController.getInstance().debugLog(TAG,
                            String.format("Session completed but did not match current session: currentsession: %s, session: %s",
                                    currentSession != null ? currentSession.getSessionId() : "null",
                                    session != null ? session.getSessionId() : "null"));
                }
            }
        });

        RuntimeController.getInstance().infoLog(TAG,
                String.format("New location update session started: %s", sess.getSessionId()));

        // Set before start() because a session can finish synchronously inside start(), for
        // example with an accepted cached location or an empty step list; setting it afterwards
        // would make that result fail the id check and be dropped.
        currentSession = sess;
        sess.start();
    }

}
