package et.cqnl.cqmobile.location;

import android.location.Location;

/**
 * Receives location changes and a separate signal on timeout.
 */
public interface ITimeoutableLocationControllerListener {

    /**
     *  Is called whenever the location is changed
     */
    boolean onLocationChanged(Location location);


    void onTimeouted();
}
